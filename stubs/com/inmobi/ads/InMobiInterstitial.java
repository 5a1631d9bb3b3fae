// Stand-in for the InMobi SDK (not the real SDK): only what the adapters call, written from their calls.
package com.inmobi.ads;

import android.content.Context;

import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;
import java.util.Map;

/**
 * A fullscreen ad: show reports displayed, rewards unlocked (the stand-in rewards every show), then
 * dismissed, on the main thread.
 */
public class InMobiInterstitial {
    private final InterstitialAdEventListener listener;
    private AdMetaInfo ready;
    private final AdRequests requests = new AdRequests() {
        @Override
        void onFetched(AdMetaInfo info) {
            listener.onAdFetchSuccessful(InMobiInterstitial.this, info);
        }

        @Override
        void onFetchFailed(InMobiAdRequestStatus status) {
            listener.onAdFetchFailed(InMobiInterstitial.this, status);
        }

        @Override
        void onLoaded(AdMetaInfo info) {
            ready = info;
            listener.onAdLoadSucceeded(InMobiInterstitial.this, info);
        }

        @Override
        void onLoadFailed(InMobiAdRequestStatus status) {
            listener.onAdLoadFailed(InMobiInterstitial.this, status);
        }
    };

    /**
     * Context and placement id are ignored, whereas the real SDK requests ads for that placement.
     */
    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    /**
     * Extras are dropped in this stub.
     */
    public void setExtras(Map<String, String> extras) {
    }

    public void load() {
        requests.load();
    }

    public PreloadManager getPreloadManager() {
        return requests;
    }

    public boolean isReady() {
        return ready != null;
    }

    public void show() {
        final AdMetaInfo info = ready;
        ready = null;
        if (info == null) {
            InMobiSdk.post(() -> listener.onAdDisplayFailed(this));
            return;
        }
        InMobiSdk.post(() -> {
            listener.onAdDisplayed(this, info);
            Map<Object, Object> rewards = new HashMap<>();
            rewards.put("reward", 1);
            listener.onRewardsUnlocked(this, rewards);
        });
        InMobiSdk.post(() -> listener.onAdDismissed(this));
    }
}
