package com.cleversolutions.ads.unity;

import com.cleversolutions.ads.AdStatusHandler;

/**
 * The impression that a shown or revenue event carries to Unity.
 */
public final class CASBridgeImpression {
    private final AdStatusHandler impression;

    /**
     * Package-private: only the bridge wraps impressions for Unity.
     */
    CASBridgeImpression(AdStatusHandler impression) {
        this.impression = impression;
    }

    public AdStatusHandler getImpression() {
        return impression;
    }
}
