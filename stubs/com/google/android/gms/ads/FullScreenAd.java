// Stand-in for the Google Mobile Ads SDK (not the real SDK): only what the adapters call, written from their calls.
package com.google.android.gms.ads;

import java.util.function.Consumer;

/**
 * Stand-in only: what the fullscreen formats share. A loaded ad shows once; showing reports shown,
 * impression and a paid event, the reward for rewarded formats, then dismissed, on the main thread.
 */
public abstract class FullScreenAd {
    private final ResponseInfo responseInfo = new ResponseInfo();
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    /** Answers a load on the main thread with the ad, or with the pending test failure. */
    protected static <A extends FullScreenAd> void answerLoad(final A ad, final Consumer<A> loaded,
                                                              final Consumer<LoadAdError> failed) {
        final LoadAdError error = MobileAds.takeLoadError();
        MobileAds.post(() -> {
            if (error != null) failed.accept(error);
            else loaded.accept(ad);
        });
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    protected void showWithReward(final Runnable reward) {
        if (shown) {
            MobileAds.post(() -> {
                if (fullScreenContentCallback != null) fullScreenContentCallback
                        .onAdFailedToShowFullScreenContent(new AdError(3, "The ad has already been shown"));
            });
            return;
        }
        shown = true;
        MobileAds.post(() -> {
            if (fullScreenContentCallback != null) {
                fullScreenContentCallback.onAdShowedFullScreenContent();
                fullScreenContentCallback.onAdImpression();
            }
            if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(AdValue.standIn());
            if (reward != null) reward.run();
        });
        MobileAds.post(() -> {
            if (fullScreenContentCallback != null) fullScreenContentCallback.onAdDismissedFullScreenContent();
        });
    }
}
