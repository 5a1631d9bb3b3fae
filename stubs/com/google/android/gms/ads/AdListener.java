// Stand-in for the Google Mobile Ads SDK (not the real SDK): only what the adapters call, written from their calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdClicked() {
    }
}
