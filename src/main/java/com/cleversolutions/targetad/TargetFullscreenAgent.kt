package com.cleversolutions.targetad

import android.content.Intent
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.targetad.views.InterstitialAdActivity
import com.squareup.picasso.Callback

/**
 * Interstitial or rewarded ad of the app's own, shown in [InterstitialAdActivity].
 * A rewarded ad completes when it closes after being shown.
 */
class TargetFullscreenAgent(
    private val info: MediationInfo,
    private val type: AdType
) : MediationAgent(), Callback {

    internal var content: TargetContent? = null
        private set

    override fun requestAd() {
        content = TargetAdSdk.findContent(this, info)
        if (content != null) requestMainThread()
    }

    override fun onRequestMainThread() {
        // Only the download happens here. The load is reported once the image is cached, so the
        // activity can show it at once.
        TargetAdSdk.fetchImage(context, content ?: return, this)
    }

    override fun onSuccess() {
        onAdLoaded()
    }

    override fun onError() {
        onAdFailedToLoad("Image load failed", 0)
    }

    override fun showAd() {
        val activity = try {
            findActivity()
        } catch (e: Throwable) {
            showFailed("Activity not found")
            return
        }
        // Set before the start, because the activity takes it in onCreate. It is cleared again if
        // the start throws, so no later activity picks up this agent.
        InterstitialAdActivity.pendingAgent = this
        try {
            activity.startActivity(Intent(activity, InterstitialAdActivity::class.java))
        } catch (e: Throwable) {
            InterstitialAdActivity.pendingAgent = null
            showFailed("Start activity failed: $e")
        }
    }

    internal fun onActivityShown() {
        TargetAdSdk.log("$type shown")
        onAdShown()
    }

    internal fun onActivityClosed() {
        // The reward is reported before the close, for every close after showing, however short
        // the view.
        if (type == AdType.Rewarded) onAdCompleted()
        onAdClosed()
    }

    override fun disposeAd() {
        super.disposeAd()
        content = null
    }
}
