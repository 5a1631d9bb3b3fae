/*
 * Wraps the SDK interstitial controller so callers can change the host activity, query load and
 * display state, and tear the ad down. Each method checks the inherited interstitial field for
 * null first, so before it exists these calls do nothing or return false.
 */
package com.cleversolutions.adapters.dorlebex;

import android.app.Activity;

import org.greenrobot.eventbus.EventBus;

class DorlebexInterstitial extends com.dorlebex.sdk.api.InterstitialController {
    public DorlebexInterstitial(Activity activity, com.dorlebex.sdk.api.InterstitialController.AdType2 adType) {
        super(activity, adType);
    }

    public void setActivity(Activity activity) {
        if (activity != null) {
            this.interstitial.setActivity(activity);
        }
    }

    public void release() {
        com.dorlebex.sdk.api.ui_views.interstitial.InterstitialAd interstitial = this.interstitial;
        if (interstitial == null) {
            return;
        }
        // Teardown order: pass null to HtmlManager.takeView for this ad type, drop both listeners,
        // then unregister the interstitial's subscriber from the default EventBus so it stops
        // receiving events.
        com.dorlebex.sdk.api.ui_views.html_view.HtmlManager.takeView(null, interstitial.getAdType());
        setLoadListener(null);
        setShowListener(null);
        EventBus.getDefault().unregister(this.interstitial.getSubscriber());
    }

    public boolean isLoaded() {
        com.dorlebex.sdk.api.ui_views.interstitial.InterstitialAd interstitial = this.interstitial;
        return interstitial != null && interstitial.isAdLoaded();
    }

    /**
     * True while the ad is on screen.
     */
    public boolean isPresented() {
        return interstitial != null && interstitial.isShowing();
    }
}
