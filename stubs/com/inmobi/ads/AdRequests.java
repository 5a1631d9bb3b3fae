// Stand-in for the InMobi SDK (not the real SDK): only what the adapters call, written from their calls.
package com.inmobi.ads;

import com.inmobi.sdk.InMobiSdk;

/**
 * Stand-in only: the preload and load of one banner or interstitial. preload fetches an ad and
 * reports its bid; load answers with the fetched ad, or a new one, on the main thread.
 */
abstract class AdRequests implements PreloadManager {
    private AdMetaInfo fetched;

    abstract void onFetched(AdMetaInfo info);

    abstract void onFetchFailed(InMobiAdRequestStatus status);

    abstract void onLoaded(AdMetaInfo info);

    abstract void onLoadFailed(InMobiAdRequestStatus status);

    @Override
    public void preload() {
        final InMobiAdRequestStatus error = InMobiSdk.takeLoadError();
        InMobiSdk.post(() -> {
            if (error != null) {
                onFetchFailed(error);
            } else {
                fetched = new AdMetaInfo(1.0);
                onFetched(fetched);
            }
        });
    }

    @Override
    public void load() {
        final InMobiAdRequestStatus error = InMobiSdk.takeLoadError();
        final AdMetaInfo info = fetched != null ? fetched : new AdMetaInfo(1.0);
        fetched = null;
        InMobiSdk.post(() -> {
            if (error != null) onLoadFailed(error);
            else onLoaded(info);
        });
    }
}
