/*
 * Loads and shows Unity Ads full-screen content for one placement through the static UnityAds API.
 * This agent serves as both the load listener and the show listener. Load errors are mapped onto
 * mediation error codes. A completed show reports completion before close. Some show failures are
 * dropped instead of reported.
 */
package com.cleversolutions.adapters.unity

import android.app.Activity
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.mediation.MediationAgent
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAds.UnityAdsLoadError
import com.unity3d.ads.UnityAds.UnityAdsShowCompletionState
import com.unity3d.ads.UnityAds.UnityAdsShowError

internal class UnityInterstitialAgent(private val placementId: String) : MediationAgent(), IUnityAdsLoadListener,
    IUnityAdsShowListener {
    override val creativeIdentifier: String
        get() = placementId

    override val versionInfo: String
        get() = UnityAds.getVersion()

    override fun onRequestMainThread() {
        // This agent receives the load callbacks.
        UnityAds.load(placementId, this)
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onUnityAdsAdLoaded(placementId: String?) {
        onAdLoaded()
    }

    override fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAdsLoadError?, message: String?) {
        // Each listed load error gets its own code and third argument. A null or unlisted error
        // falls to the else branch as an internal error with the SDK message.
        when (error) {
            UnityAdsLoadError.NO_FILL -> onAdFailedToLoad("No Fill", AdError.CODE_NO_FILL)
            UnityAdsLoadError.INITIALIZE_FAILED -> onAdFailedToLoad(
                "Unity not initialized",
                AdError.CODE_INTERNAL_ERROR,
                120f
            )
            UnityAdsLoadError.TIMEOUT -> onAdFailedToLoad("No connection", AdError.CODE_NO_CONNECTION, 10f)
            UnityAdsLoadError.INVALID_ARGUMENT -> onAdFailedToLoad(message, AdError.CODE_CONFIGURATION_ERROR, 360f)
            else -> onAdFailedToLoad(message, AdError.CODE_INTERNAL_ERROR)
        }
    }

    /**
     * Show start is ignored because showAd has already reported onAdShown.
     */
    override fun onUnityAdsShowStart(placementId: String?) {}
    override fun onUnityAdsShowClick(placementId: String?) {
        onAdClicked()
    }

    override fun onUnityAdsShowComplete(placementId: String?, state: UnityAdsShowCompletionState?) {
        // Only a COMPLETED state reports completion; every end state still reports a close.
        if (state == UnityAdsShowCompletionState.COMPLETED) onAdCompleted()
        onAdClosed()
    }

    override fun onUnityAdsShowFailure(placementId: String?, error: UnityAdsShowError?, message: String?) {
        // A failure is reported only when it is for this placement, both error and message are
        // non-null, the error is neither TIMEOUT nor INTERNAL_ERROR, and the message does not
        // contain "Show Invocation Timeout". For example, a TIMEOUT failure is not reported at
        // all.
        if (placementId == this.placementId && error != null && message != null &&
            (error != UnityAdsShowError.TIMEOUT &&
                    error != UnityAdsShowError.INTERNAL_ERROR &&
                    message.indexOf("Show Invocation Timeout") < 0)
        ) {
            showFailed("${error.name} $message")
        }
    }

    override fun showAd() {
        val activity = findActivity()
        // A finishing activity aborts the show with an exception before any event is reported.
        if (activity.isFinishing) throw Exception("Target activity is finishing")
        // Shown is reported before UnityAds.show is called, not from the show-start callback.
        onAdShown()
        UnityAds.show(activity, placementId, this)
    }
}
