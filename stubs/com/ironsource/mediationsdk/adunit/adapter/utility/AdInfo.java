// Stand-in for the IronSource SDK (not the real SDK): only what the adapters call, written from their calls.
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {
    private final String instanceId;
    private final String auctionId;

    public AdInfo(String instanceId, String auctionId) {
        this.instanceId = instanceId;
        this.auctionId = auctionId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getAuctionId() {
        return auctionId;
    }
}
