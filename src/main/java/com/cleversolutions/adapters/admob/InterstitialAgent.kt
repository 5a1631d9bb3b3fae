/*
 * Loads and shows AdMob interstitial ads for the mediation agent. requestAd switches to the main
 * thread, where onRequestMainThread calls the overridable loadAd. Its callback either stores the
 * ad with setAd and then reports onAdLoaded, or maps the error through reportLoadFailure. showAd
 * attaches the shared AdMobAgentCallback for full-screen and paid events before showing, and
 * disposeAd detaches it and drops the ad.
 */
package com.cleversolutions.adapters.admob

import android.content.Context
import com.cleversolutions.ads.mediation.MediationAgent
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

open class InterstitialAgent(
    private val adUnit: String,
    private val request: AdRequest.Builder
) : MediationAgent() {
    private var ad: InterstitialAd? = null
    private val listener = AdMobAgentCallback(this)

    init {
        isWaitForPayments = true
    }

    /**
     * An override replaces the whole load and must still call setAd before onAdLoaded, or
     * isAdCached stays false.
     */
    protected open fun loadAd(context: Context, adUnit: String, request: AdRequest.Builder) {
        InterstitialAd.load(context, adUnit, request.build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    setAd(ad)
                    this@InterstitialAgent.onAdLoaded()
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    reportLoadFailure(this@InterstitialAgent, error)
                }
            })
    }

    fun setAd(ad: InterstitialAd?) {
        this.ad = ad
    }

    final override val versionInfo: String get() {
        return "22.1.0"
    }

    /**
     * Counts as cached only when both the base state allows it and an ad is stored, so a load
     * reported without setAd is still not cached.
     */
    final override val isAdCached: Boolean get() {
        return super.isAdCached && ad != null
    }

    final override fun onRequestMainThread() {
        this.loadAd(contextService.context, adUnit, request)
    }

    final override fun showAd() {
        ad?.run {
            fullScreenContentCallback = listener
            onPaidEventListener = listener
            show(findActivity())
        } ?: run {
            showFailed("Ad not ready")
        }
    }

    final override fun requestAd() {
        requestMainThread()
    }

    final override fun disposeAd() {
        super.disposeAd()
        ad?.setFullScreenContentCallback(null)
        ad = null
    }

    final override val creativeIdentifier: String? get() {
        return ad?.responseInfo?.responseId
    }
}
