/*
 * Base for the IronSource interstitial and rewarded agents; it implements both LevelPlay listener
 * interfaces, so one set of callbacks serves either format. Subclasses clear the ad info and
 * register the agent as listener before loading, and they add impression listening before showing.
 * The ready and opened callbacks store the latest ad info. Close and show failure remove
 * impression listening, and each impression is matched against the stored ad info for revenue.
 */
package com.cleversolutions.adapters.ironsource

import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener
import com.ironsource.mediationsdk.utils.IronSourceUtils

abstract class IronSourceFullscreenAgent : MediationAgent(), LevelPlayRewardedVideoManualListener,
    LevelPlayInterstitialListener, AdDataHolder, ImpressionDataListener {

    private var adInfo: AdInfo? = null
    private var mediationInfo: MediationInfo? = null

    init {
        // Revenue is reported later from impression data
        isWaitForPayments = true
    }

    override fun getAdInfo(): AdInfo? = adInfo

    fun setAdInfo(value: AdInfo?) {
        adInfo = value
    }

    fun getMediationInfo() = mediationInfo

    override fun setMediationInfo(value: MediationInfo?) {
        mediationInfo = value
    }

    @Suppress("KotlinConstantConditions")
    override val identifier get() = mediationInfo?.identifier ?: super.identifier

    override val network: String get() = mediationInfo?.net ?: "IronSource"
    override val creativeIdentifier get() = adInfo?.auctionId
    override val versionInfo: String get() = IronSourceUtils.getSDKVersion()

    override fun disposeAd() {
        super.disposeAd()
        adInfo = null
    }

    override fun onAdClicked(adInfo: AdInfo?) {
        onAdClicked()
    }

    /**
     * Both click overloads, with or without a placement, report the same click.
     */
    override fun onAdClicked(placement: Placement?, adInfo: AdInfo?) {
        onAdClicked()
    }

    override fun onAdClosed(adInfo: AdInfo?) {
        IronSource.removeImpressionDataListener(this)
        onAdClosed()
    }

    override fun onAdLoadFailed(error: IronSourceError?) {
        reportLoadError(error)
    }

    override fun onAdOpened(adInfo: AdInfo?) {
        // Ad info is refreshed on open as well as on ready, so the revenue match uses the instance
        // that was actually opened.
        this.adInfo = adInfo
        onAdShown()
    }

    override fun onAdReady(adInfo: AdInfo?) {
        this.adInfo = adInfo
        onAdLoaded()
    }

    /**
     * The placement is ignored, and any reward callback is reported as completion.
     */
    override fun onAdRewarded(placement: Placement?, adInfo: AdInfo?) {
        onAdCompleted()
    }

    override fun onAdShowFailed(error: IronSourceError?, adInfo: AdInfo?) {
        // As in onAdClosed, a failed show ends the impression listening that showAd added.
        IronSource.removeImpressionDataListener(this)
        showFailed(error?.errorMessage ?: "Empty error")
    }

    override fun onAdShowSucceeded(adInfo: AdInfo?) {
    }

    override fun onImpressionSuccess(data: ImpressionData) {
        reportImpressionRevenue(data, adInfo)
    }
}
