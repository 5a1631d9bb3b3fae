// Stand-in for the AdColony SDK (not the real SDK): only what the adapters call, written from their calls.
package com.adcolony.sdk;

/** A filled fullscreen ad: show reports opened, the reward (see AdColony.setRewardListener), then closed. */
public class AdColonyInterstitial {
    private final String zoneId;
    private final AdColonyInterstitialListener listener;
    private final int loadedAtSerial;
    private boolean shown;
    private boolean destroyed;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener, int loadedAtSerial) {
        this.zoneId = zoneId;
        this.listener = listener;
        this.loadedAtSerial = loadedAtSerial;
    }

    public String getZoneID() {
        return zoneId;
    }

    /**
     * Never expires in this stub, unlike AdColony, whose loaded ads expire.
     */
    public boolean isExpired() {
        return false;
    }

    public boolean show() {
        if (shown || destroyed) return false;
        shown = true;
        AdColony.post(() -> {
            listener.onOpened(this);
            AdColony.reward(loadedAtSerial);
        });
        AdColony.post(() -> listener.onClosed(this));
        return true;
    }

    public void destroy() {
        destroyed = true;
    }
}
