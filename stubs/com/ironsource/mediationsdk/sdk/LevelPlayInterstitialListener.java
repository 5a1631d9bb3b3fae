// Stand-in for the IronSource SDK (not the real SDK): only what the adapters call, written from their calls.
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;

public interface LevelPlayInterstitialListener extends LevelPlayFullscreenListener {
    void onAdShowSucceeded(AdInfo adInfo);

    void onAdClicked(AdInfo adInfo);
}
