/*
 * Wraps one InterstitialAd, built for an activity and an AdType2, behind a small controller. The
 * constructor creates the ad and then turns auto-show off. Listeners are handed to the ad's
 * listener manager. reload and show pass straight through to the ad and are synchronized on the
 * controller. isReady tells a caller when show will have a loaded ad.
 */
package com.dorlebex.sdk.api;

import android.app.Activity;

import com.dorlebex.sdk.api.ui_views.interstitial.BaseInterstitial;
import com.dorlebex.sdk.api.ui_views.interstitial.InterstitialAd;

public class InterstitialController extends BaseInterstitial {
	public static final String TAG = "a";

	public InterstitialController(Activity activity, AdType2 adType){

		// Order matters here: resetState dereferences the interstitial field that
		// createInterstitial assigns, so swapping these two calls would throw a
		// NullPointerException.
		createInterstitial(activity, adType);
		resetState();
	}

	protected void createInterstitial(Activity activity, AdType2 adType) {
		interstitial = new InterstitialAd(activity);
        interstitial.setAdType(adType);
	}

	public void setLoadListener(InterstitialListener interstitialListener) {
		interstitial.getListenerManager().setInterstitialListener(interstitialListener);
	}

	/**
	 * The show-side callback is stored as the manager's rewarded listener whatever ad type was
	 * chosen.
	 */
	public void setShowListener(RewardedListener rewardedListener) {
		interstitial.getListenerManager().setRewardedListener(rewardedListener);
	}

	public boolean isReady() {
		if(interstitial != null) {
            return interstitial.isAdLoaded();
		}

		return false;
	}

	/**
	 * Auto-show stays off so a reload never displays the ad by itself.
	 */
	public synchronized void reload(){

		if(interstitial != null) {
			interstitial.setAutoShow(false);
			// The request comes from the ad itself, so reload repeats the previous load instead of
			// building a new request.
			interstitial.loadAd(interstitial.getLoadRequest());
		}
	}

	protected void resetState() {
		interstitial.setAutoShow(false);
	}

	public synchronized void show() {
		if(interstitial != null) {
            interstitial.showAd();
		}
	}
    
	public enum AdType2 {
		INTERSTITIAL(0), REWARDED_VIDEO(1);

        private AdType2(int code)
        {
            this.code = code;
        }

		private int code;
	}
}
