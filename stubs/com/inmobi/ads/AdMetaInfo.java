// Stand-in for the InMobi SDK (not the real SDK): only what the adapters call, written from their calls.
package com.inmobi.ads;

import java.util.UUID;

/** What a fetched or loaded ad carries: its creative id and its bid price (USD CPM). */
public class AdMetaInfo {
    private final String creativeID = UUID.randomUUID().toString();
    private final double bid;

    public AdMetaInfo(double bid) {
        this.bid = bid;
    }

    public String getCreativeID() {
        return creativeID;
    }

    public double getBid() {
        return bid;
    }
}
