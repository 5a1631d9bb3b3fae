/*
 * Loads and shows IronSource interstitials, with results delivered through the
 * IronSourceFullscreenAgent callbacks.
 */
package com.cleversolutions.adapters.ironsource

import android.app.Activity
import com.ironsource.environment.ContextProvider
import com.ironsource.mediationsdk.IronSource

class IronSourceInterstitialAgent : IronSourceFullscreenAgent() {

    override fun requestAd() {
        setAdInfo(null)
        // Stale ad info is cleared and this agent is set as listener before the load, so onAdReady
        // or onAdLoadFailed for this load reaches it.
        IronSource.setLevelPlayInterstitialListener(this)
        IronSource.loadInterstitial()
    }

    override fun showAd() {
        if (IronSource.isInterstitialReady()) {
            val context = context
            if (context is Activity) {
                ContextProvider.getInstance().updateActivity(context)
            }
            IronSource.addImpressionDataListener(this)
            IronSource.showInterstitial()
        } else {
            showFailed("Ad not ready")
        }
    }

}
