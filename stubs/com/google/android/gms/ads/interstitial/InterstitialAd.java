// Stand-in for the Google Mobile Ads SDK (not the real SDK): only what the adapters call, written from their calls.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public class InterstitialAd extends FullScreenAd {
    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request,
                            final InterstitialAdLoadCallback callback) {
        answerLoad(new InterstitialAd(), callback::onAdLoaded, callback::onAdFailedToLoad);
    }

    /**
     * Unlike the real ad, the activity goes unused here.
     */
    public void show(Activity activity) {
        showWithReward(null);
    }
}
