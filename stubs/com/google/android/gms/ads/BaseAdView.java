// Stand-in for the Google Mobile Ads SDK (not the real SDK): only what the adapters call, written from their calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner view: a load answers on the main thread with a solid-colour placeholder of the ad size;
 * the paid event of its impression follows once the view is attached to a window.
 */
public class BaseAdView extends ViewGroup {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private boolean impressionPending;

    BaseAdView(Context context) {
        super(context);
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /**
     * Nothing checks or uses the ad size or the ad unit here, whereas the SDK throws
     * IllegalStateException if either is unset when loadAd is called.
     */
    public void loadAd(AdRequest request) {
        final LoadAdError error = MobileAds.takeLoadError();
        MobileAds.post(() -> {
            AdListener listener = adListener;
            if (error != null) {
                if (listener != null) listener.onAdFailedToLoad(error);
                return;
            }
            removeAllViews();
            View placeholder = new View(getContext());
            placeholder.setBackgroundColor(Color.LTGRAY);
            addView(placeholder);
            responseInfo = new ResponseInfo();
            impressionPending = true;
            if (listener != null) listener.onAdLoaded();
            if (isAttachedToWindow()) recordImpression();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (impressionPending) MobileAds.post(this::recordImpression);
    }

    private void recordImpression() {
        if (!impressionPending) return;
        impressionPending = false;
        if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(AdValue.standIn());
    }

    /**
     * This does nothing in the stub, whereas the SDK pauses the processing tied to the ad.
     */
    public void pause() {
    }

    /**
     * This is empty too, where the SDK resumes what pause stopped.
     */
    public void resume() {
    }

    public void destroy() {
        removeAllViews();
        adListener = null;
        onPaidEventListener = null;
        impressionPending = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = adSize == null ? 0 : Math.round(adSize.getWidth() * density);
        int height = adSize == null ? 0 : Math.round(adSize.getHeight() * density);
        width = resolveSize(width, widthMeasureSpec);
        height = resolveSize(height, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
