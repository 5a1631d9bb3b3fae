// Stand-in for the Google Mobile Ads SDK (not the real SDK): only what the adapters call, written from their calls.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd {
    private RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request,
                            final RewardedAdLoadCallback callback) {
        answerLoad(new RewardedAd(), callback::onAdLoaded, callback::onAdFailedToLoad);
    }

    /** The stand-in grants one reward to every completed show. */
    public void show(Activity activity, final OnUserEarnedRewardListener listener) {
        showWithReward(() -> {
            if (listener != null) listener.onUserEarnedReward(new RewardItem() {
            });
        });
    }
}
