// Stand-in for the Vungle SDK (not the real SDK): only what the adapters call, written from their calls.
package com.vungle.warren;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A loaded banner: a solid-colour placeholder of its size; renderAd reports start, creative id and
 * viewed (the impression) on the main thread.
 */
public class VungleBanner extends RelativeLayout {
    private final String placementId;
    private PlayAdCallback callback;
    private boolean rendered;

    VungleBanner(Context context, String placementId, AdConfig.AdSize size, PlayAdCallback callback) {
        super(context);
        this.placementId = placementId;
        this.callback = callback;
        float density = context.getResources().getDisplayMetrics().density;
        View placeholder = new View(context);
        placeholder.setBackgroundColor(Color.LTGRAY);
        addView(placeholder, new LayoutParams(Math.round(size.getWidth() * density),
                Math.round(size.getHeight() * density)));
    }

    /**
     * Empty here; Vungle then leaves banner playback to setAdVisibility instead of the activity
     * lifecycle.
     */
    public void disableLifeCycleManagement(boolean disable) {
    }

    public void setAdVisibility(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }

    public void renderAd() {
        if (rendered) return;
        rendered = true;
        Vungle.post(() -> {
            PlayAdCallback listener = callback;
            if (listener == null) return;
            listener.onAdStart(placementId);
            listener.creativeId("creative-" + placementId);
            listener.onAdViewed(placementId);
        });
    }

    public void destroyAd() {
        callback = null;
        removeAllViews();
    }
}
