/*
 * Loads and shows IronSource rewarded videos through the manual-load rewarded listener, with
 * results delivered through the IronSourceFullscreenAgent callbacks.
 */
package com.cleversolutions.adapters.ironsource

import android.app.Activity
import com.ironsource.environment.ContextProvider
import com.ironsource.mediationsdk.IronSource

class IronSourceRewardedAgent : IronSourceFullscreenAgent() {

    override fun requestAd() {
        setAdInfo(null)
        IronSource.setLevelPlayRewardedVideoManualListener(this)
        IronSource.loadRewardedVideo()
    }

    override fun showAd() {
        if (IronSource.isRewardedVideoAvailable()) {
            val context = context
            if (context is Activity) {
                ContextProvider.getInstance().updateActivity(context)
            }
            // Impression listening starts just before showing and is ended by onAdClosed or
            // onAdShowFailed in the base class.
            IronSource.addImpressionDataListener(this)
            IronSource.showRewardedVideo()
        } else {
            showFailed("Ad not ready")
        }
    }

}
