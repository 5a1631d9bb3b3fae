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
    private final long placementId;
    private final InterstitialAdEventListener listener;
    private AdMetaInfo fetched;
    private AdMetaInfo ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public long getPlacementId() {
        return placementId;
    }

    public void setExtras(Map<String, String> extras) {
    }

    public void load() {
        final InMobiAdRequestStatus error = InMobiSdk.takeLoadError();
        final AdMetaInfo info = fetched != null ? fetched : new AdMetaInfo(1.0);
        fetched = null;
        InMobiSdk.post(() -> {
            if (error != null) {
                listener.onAdLoadFailed(this, error);
            } else {
                ready = info;
                listener.onAdLoadSucceeded(this, info);
            }
        });
    }

    public PreloadManager getPreloadManager() {
        return new PreloadManager() {
            @Override
            public void preload() {
                final InMobiAdRequestStatus error = InMobiSdk.takeLoadError();
                InMobiSdk.post(() -> {
                    if (error != null) {
                        listener.onAdFetchFailed(InMobiInterstitial.this, error);
                    } else {
                        fetched = new AdMetaInfo(1.0);
                        listener.onAdFetchSuccessful(InMobiInterstitial.this, fetched);
                    }
                });
            }

            @Override
            public void load() {
                InMobiInterstitial.this.load();
            }
        };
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
