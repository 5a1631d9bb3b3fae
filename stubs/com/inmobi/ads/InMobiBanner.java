// Stand-in for the InMobi SDK (not the real SDK): only what the adapters call, written from their calls.
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;

import java.util.Map;

/** A banner: once loaded it holds a solid-colour placeholder filling the banner's own layout size. */
public class InMobiBanner extends RelativeLayout {
    private BannerAdEventListener listener;
    private final AdRequests requests = new AdRequests() {
        @Override
        void onFetched(AdMetaInfo info) {
            if (listener != null) listener.onAdFetchSuccessful(InMobiBanner.this, info);
        }

        @Override
        void onFetchFailed(InMobiAdRequestStatus status) {
            if (listener != null) listener.onAdFetchFailed(InMobiBanner.this, status);
        }

        @Override
        void onLoaded(AdMetaInfo info) {
            if (listener == null) return;
            removeAllViews();
            View placeholder = new View(getContext());
            placeholder.setBackgroundColor(Color.LTGRAY);
            addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            listener.onAdLoadSucceeded(InMobiBanner.this, info);
        }

        @Override
        void onLoadFailed(InMobiAdRequestStatus status) {
            if (listener != null) listener.onAdLoadFailed(InMobiBanner.this, status);
        }
    };

    /**
     * The placement id is ignored; every successful load shows a light grey placeholder rather
     * than an ad for that placement.
     */
    public InMobiBanner(Context context, long placementId) {
        super(context);
    }

    /**
     * Auto-refresh, animation and extras settings have no effect in this stub.
     */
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
        requests.load();
    }

    public PreloadManager getPreloadManager() {
        return requests;
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }

    public enum AnimationType {
        ANIMATION_OFF
    }
}
