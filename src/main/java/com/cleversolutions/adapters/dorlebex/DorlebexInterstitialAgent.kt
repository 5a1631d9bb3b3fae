/*
 * Drives a Dorlebex full-screen ad of a fixed type for the mediation agent. One
 * DorlebexInterstitial is kept and reused across requests, and it is reloaded until it reports
 * ready. Load callbacks feed loaded or failed results, with failures guarded by loadPending. Show
 * callbacks map to the shown, closed and completed events. showAd relies on an earlier request
 * having created adView.
 */
package com.cleversolutions.adapters.dorlebex

import android.app.Activity
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.mediation.MediationAgent
import com.dorlebex.sdk.api.DorlebexSDK

internal class DorlebexInterstitialAgent(private val type: com.dorlebex.sdk.api.InterstitialController.AdType2) : MediationAgent(),
    com.dorlebex.sdk.api.ui_views.interstitial.BaseInterstitial.InterstitialListener,
    com.dorlebex.sdk.api.ui_views.interstitial.BaseInterstitial.RewardedListener {
    private var adView: DorlebexInterstitial? = null
    /**
     * Cached only when the base agent agrees and the SDK object itself reports ready.
     */
    override val isAdCached: Boolean
        get() = super.isAdCached && adView?.isReady() == true

    override val versionInfo: String
        get() = DorlebexSDK.getSDKVersion()
    override val isShowWithoutNetwork: Boolean
        get() = false

    private var loadPending = false
    /**
     * Counts consecutive load failures; reset by onInterstitialLoaded() and when the ad is dropped.
     */
    private var failCount = 0
    override fun onRequestMainThread() {
        loadPending = true
        var ad = adView
        if (ad != null) {
            // An already ready ad reports loaded at once, without calling reload().
            if (ad.isReady()) {
                onAdLoaded()
                return
            }
            // A reused ad gets the current activity, or null if the context is not an Activity.
            ad.setActivity(context as? Activity)
        } else {
            ad = DorlebexInterstitial(findActivity(), type)
            ad.setLoadListener(this)
            // The show listener is only attached for rewarded video, so interstitials never reach
            // onRewardEarned() or onAdCompleted().
            if (type == com.dorlebex.sdk.api.InterstitialController.AdType2.REWARDED_VIDEO) {
                ad.setShowListener(this)
            }
            adView = ad
        }
        ad.reload()
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd() {
        // The non-null assertion throws if no request has created the ad yet.
        adView!!.apply {
            setActivity(context as? Activity)
            // An ad that is already on screen is rejected with an exception instead of being shown
            // twice.
            if (isPresented) throw Exception("Already presented")
            show()
        }
    }

    // Ad loaded
    override fun onInterstitialLoaded() {
        failCount = 0
        onAdLoaded()
    }

    // Load failed; the second failure in a row drops the ad
    override fun onInterstitialLoadFailed() {
        if (loadPending) {
            loadPending = false
            // Trace: the first failure makes failCount 1 and is reported as "Load Failed". A
            // second one in a row makes it 2, which releases the ad and resets the count.
            failCount++
            if (failCount < 2) onAdFailedToLoad("Load Failed", AdError.CODE_INTERNAL_ERROR)
            else {
                adView?.release()
                // Clearing adView makes the next request construct a fresh DorlebexInterstitial.
                adView = null
                failCount = 0
                onAdFailedToLoad("Session ignored", AdError.CODE_INTERNAL_ERROR, 560f)
            }
        }
    }

    // No fill
    override fun onInterstitialNoFill() {
        if (loadPending) {
            loadPending = false
            onAdFailedToLoad("No Fill", AdError.CODE_NO_FILL)
        }
    }

    // Ad shown
    override fun onInterstitialShown() {
        onAdShown()
    }

    // Ad closed
    override fun onInterstitialClosed() {
        onAdClosed()
    }

    // Reward earned
    override fun onRewardEarned() {
        onAdCompleted()
    }

    /**
     * The start of a rewarded video triggers no mediation event.
     */
    override fun onRewardedVideoStarted() {}
}
