// Stand-in for the Unity Ads SDK (not the real SDK): only what the adapters call, written from their calls.
package com.unity3d.services.banners;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import com.unity3d.ads.UnityAds;

/** A banner: load answers on the main thread with a solid-colour placeholder of the requested size. */
public class BannerView extends RelativeLayout {
    private final UnityBannerSize size;
    private IListener listener;
    private boolean destroyed;

    /**
     * This stub ignores placementId, unlike Unity Ads, whose banner loads the placement it names.
     */
    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.size = size;
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public void load() {
        // The outcome comes only from the failNextLoad hook, taken at call time; Unity Ads
        // requests a real ad.
        final UnityAds.UnityAdsLoadError error = UnityAds.takeLoadError();
        UnityAds.post(() -> {
            if (destroyed) return;
            if (error != null) {
                BannerErrorCode code = error == UnityAds.UnityAdsLoadError.NO_FILL
                        ? BannerErrorCode.NO_FILL : BannerErrorCode.UNKNOWN;
                if (listener != null) listener.onBannerFailedToLoad(this,
                        new BannerErrorInfo("Stand-in load error " + error.name(), code));
                return;
            }
            removeAllViews();
            float density = getResources().getDisplayMetrics().density;
            View placeholder = new View(getContext());
            placeholder.setBackgroundColor(Color.LTGRAY);
            addView(placeholder, new LayoutParams(Math.round(size.getWidth() * density),
                    Math.round(size.getHeight() * density)));
            if (listener != null) listener.onBannerLoaded(this);
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }

    public interface IListener {
        void onBannerLoaded(BannerView banner);

        void onBannerClick(BannerView banner);

        void onBannerFailedToLoad(BannerView banner, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView banner);
    }
}
