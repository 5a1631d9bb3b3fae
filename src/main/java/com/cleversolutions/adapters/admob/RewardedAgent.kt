/*
 * Loads and shows AdMob rewarded ads for the mediation agent. requestAd moves to the main thread,
 * and onRequestMainThread passes a callback to the overridable loadAd. That callback stores the ad
 * before reporting onAdLoaded. The agent itself is the reward listener passed to show, so an
 * earned reward is reported as onAdCompleted.
 */
package com.cleversolutions.adapters.admob

import android.content.Context
import com.cleversolutions.ads.mediation.MediationAgent
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

open class RewardedAgent(
    private val adUnit: String,
    private val request: AdRequest.Builder
) : MediationAgent(), OnUserEarnedRewardListener {
    private var ad: RewardedAd? = null
    private val listener = AdMobAgentCallback(this)

    init {
        isWaitForPayments = true
    }

    /**
     * An override receives the ready-made callback and must hand it the load result, since only
     * that callback calls setAd and onAdLoaded.
     */
    protected open fun loadAd(
        context: Context,
        adUnit: String,
        request: AdRequest.Builder,
        callback: RewardedAdLoadCallback
    ) {
        RewardedAd.load(context, adUnit, request.build(), callback)
    }

    fun setAd(ad: RewardedAd?) {
        this.ad = ad
    }

    final override val versionInfo: String get() {
        return "22.1.0"
    }

    /**
     * Counts as cached only when the base state allows it and setAd has stored an ad.
     */
    final override val isAdCached: Boolean get() {
        return super.isAdCached && ad != null
    }

    final override fun onRequestMainThread() {
        this.loadAd(contextService.context, adUnit, request, object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                setAd(ad)
                this@RewardedAgent.onAdLoaded()
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                reportLoadFailure(this@RewardedAgent, error)
            }
        })
    }

    final override fun showAd() {
        ad?.run {
            fullScreenContentCallback = listener
            onPaidEventListener = listener
            show(findActivity(), this@RewardedAgent)
        } ?: run {
            showFailed("Ad not ready")
        }
    }

    final override fun onUserEarnedReward(reward: RewardItem) {
        onAdCompleted()
    }

    final override fun requestAd() {
        requestMainThread()
    }

    /**
     * Unlike the interstitial agent, this one detaches the callback and drops the ad before the
     * base disposal runs.
     */
    final override fun disposeAd() {
        ad?.setFullScreenContentCallback(null)
        ad = null
        super.disposeAd()
    }

    final override val creativeIdentifier: String? get() {
        return ad?.responseInfo?.responseId
    }
}
