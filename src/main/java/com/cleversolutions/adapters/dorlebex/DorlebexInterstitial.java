package com.cleversolutions.adapters.dorlebex;

import android.app.Activity;

import org.greenrobot.eventbus.EventBus;

class DorlebexInterstitial extends com.dorlebex.sdk.api.a {
    public DorlebexInterstitial(Activity activity, com.dorlebex.sdk.api.a.a_2 adType) {
        super(activity, adType);
    }

    /**
     * A null activity is ignored, so the one already set is kept.
     */
    public void setActivity(Activity activity) {
        if (activity != null) {
            this.a.e_3 = activity;
        }
    }

    /**
     * Does nothing when there is no interstitial. Otherwise it clears both listeners and
     * unregisters from the default EventBus.
     */
    public void release() {
        com.dorlebex.sdk.api.ui_views.interstitial.b interstitial = this.a;
        if (interstitial == null) {
            return;
        }
        com.dorlebex.sdk.api.ui_views.html_view.c.a(null, interstitial.c());
        a((com.dorlebex.sdk.api.ui_views.interstitial.a.a_2) null);
        a((com.dorlebex.sdk.api.ui_views.interstitial.a.b) null);
        EventBus.getDefault().unregister(this.a.e());
    }

    /**
     * False when there is no interstitial.
     */
    public boolean isLoaded() {
        com.dorlebex.sdk.api.ui_views.interstitial.b interstitial = this.a;
        return interstitial != null && interstitial.l;
    }
}
