// Stand-in for the InMobi SDK (not the real SDK): only what the adapters call, written from their calls.
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

/** A banner: once loaded it holds a solid-colour placeholder filling the banner's own layout size. */
public class InMobiBanner extends RelativeLayout {
    private final long placementId;
    private BannerAdEventListener listener;
    private AdMetaInfo fetched;
    private boolean destroyed;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
    }

    public long getPlacementId() {
        return placementId;
    }

    public void setEnableAutoRefresh(boolean enabled) {
    }

    public void setAnimationType(AnimationType type) {
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void setExtras(Map<String, String> extras) {
    }

    public void load(Context context) {
        load();
    }

    public void load() {
        final InMobiAdRequestStatus error = InMobiSdk.takeLoadError();
        final AdMetaInfo info = fetched != null ? fetched : new AdMetaInfo(1.0);
        fetched = null;
        InMobiSdk.post(() -> {
            if (destroyed || listener == null) return;
            if (error != null) {
                listener.onAdLoadFailed(this, error);
                return;
            }
            removeAllViews();
            View placeholder = new View(getContext());
            placeholder.setBackgroundColor(Color.LTGRAY);
            addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            listener.onAdLoadSucceeded(this, info);
        });
    }

    public PreloadManager getPreloadManager() {
        return new PreloadManager() {
            @Override
            public void preload() {
                final InMobiAdRequestStatus error = InMobiSdk.takeLoadError();
                InMobiSdk.post(() -> {
                    if (destroyed || listener == null) return;
                    if (error != null) {
                        listener.onAdFetchFailed(InMobiBanner.this, error);
                    } else {
                        fetched = new AdMetaInfo(1.0);
                        listener.onAdFetchSuccessful(InMobiBanner.this, fetched);
                    }
                });
            }

            @Override
            public void load() {
                InMobiBanner.this.load();
            }
        };
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }

    public enum AnimationType {
        ANIMATION_OFF,
        ANIMATION_ALPHA
    }
}
