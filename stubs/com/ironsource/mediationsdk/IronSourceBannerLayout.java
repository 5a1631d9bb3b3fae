// Stand-in for the IronSource SDK (not the real SDK): only what the adapters call, written from their calls.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;

/** A banner: once filled it holds a solid-colour placeholder of its size. */
public class IronSourceBannerLayout extends FrameLayout {
    private final ISBannerSize size;
    private LevelPlayBannerListener listener;
    private AdInfo impressionPending;
    private boolean destroyed;

    IronSourceBannerLayout(Activity activity, ISBannerSize size) {
        super(activity);
        this.size = size;
    }

    LevelPlayBannerListener getLevelPlayBannerListener() {
        return listener;
    }

    public void setLevelPlayBannerListener(LevelPlayBannerListener listener) {
        this.listener = listener;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    void fill(AdInfo adInfo) {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        View placeholder = new View(getContext());
        placeholder.setBackgroundColor(Color.LTGRAY);
        addView(placeholder, new LayoutParams(Math.round(size.getWidth() * density),
                Math.round(size.getHeight() * density)));
        impressionPending = adInfo;
        if (isAttachedToWindow()) IronSource.post(this::recordImpression);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (impressionPending != null) IronSource.post(this::recordImpression);
    }

    private void recordImpression() {
        AdInfo adInfo = impressionPending;
        impressionPending = null;
        if (adInfo != null && !destroyed) IronSource.reportImpression(adInfo);
    }

    void destroy() {
        destroyed = true;
        impressionPending = null;
        listener = null;
        removeAllViews();
    }
}
