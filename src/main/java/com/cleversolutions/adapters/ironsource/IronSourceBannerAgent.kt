/*
 * Loads one IronSource banner layout at a time and exposes it as the mediation banner view.
 * requestAd claims the shared bannerLayoutRef slot, then creates and loads a layout with this
 * agent as its LevelPlay listener. onAdLoaded stores the ad info and starts impression listening
 * for revenue. releaseBanner runs on dispose, on load failure and in impressionComplete; it frees
 * the slot, stops impression listening and destroys the layout.
 */
package com.cleversolutions.adapters.ironsource

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener
import com.ironsource.mediationsdk.utils.IronSourceUtils
import java.lang.ref.WeakReference

class IronSourceBannerAgent : MediationBannerAgent(), LevelPlayBannerListener, AdDataHolder,
    ImpressionDataListener {

    /**
     * Strong reference held by this agent, unlike the weak shared slot; view returns it, and
     * releaseBanner compares it with the slot.
     */
    private var bannerLayout: IronSourceBannerLayout? = null
    private var adInfo: AdInfo? = null
    private var mediationInfo: MediationInfo? = null

    init {
        // Revenue is reported later from impression data
        isWaitForPayments = true
    }

    override fun getAdInfo(): AdInfo? = adInfo
    fun getMediationInfo() = mediationInfo

    override fun setMediationInfo(value: MediationInfo?) {
        mediationInfo = value
    }

    override val view: IronSourceBannerLayout? get() = bannerLayout

    @Suppress("KotlinConstantConditions")
    override val identifier get() = mediationInfo?.identifier ?: super.identifier

    override val network get() = mediationInfo?.net ?: "IronSource"

    override val creativeIdentifier get() = adInfo?.auctionId

    override val versionInfo: String get() = IronSourceUtils.getSDKVersion()

    override fun requestAd() {
        adInfo = null
        val weakRef = bannerLayoutRef
        // A live layout already fills the shared slot, so this request fails instead of creating a
        // second banner.
        if (weakRef?.get() != null) {
            onAdFailedToLoad("Instance already used", AdError.CODE_INTERNAL_ERROR, 5f)
        } else {
            val layout = IronSource.createBanner(findActivity(), toBannerSize())
            layout.layoutParams = createLayoutParams()
            layout.setLevelPlayBannerListener(this)
            // The slot is claimed before loadBanner, so a second request made while this load runs
            // is refused.
            bannerLayoutRef = WeakReference(layout)
            IronSource.loadBanner(layout)
            bannerLayout = layout
        }
    }

    private fun releaseBanner() {
        view?.let { layout ->
            val weakRef = bannerLayoutRef
            // Only the agent whose layout fills the slot clears it, unregisters from impression
            // data and destroys the layout; otherwise nothing happens.
            if (weakRef?.get() == layout) {
                bannerLayoutRef = null
                IronSource.removeImpressionDataListener(this)
                // destroyBanner is skipped for a layout that is already marked destroyed.
                if (!layout.isDestroyed) {
                    IronSource.destroyBanner(layout)
                }
            }
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        releaseBanner()
        bannerLayout = null
        adInfo = null
    }

    override fun onAdClicked(adInfo: AdInfo?) {
        onAdClicked()
    }

    override fun onAdLeftApplication(adInfo: AdInfo?) {
    }

    override fun onAdLoaded(adInfo: AdInfo?) {
        this.adInfo = adInfo
        // Impression listening starts only after a load succeeds and ends in releaseBanner.
        IronSource.addImpressionDataListener(this)
        onAdLoaded()
    }

    override fun onAdLoadFailed(error: IronSourceError?) {
        // The failed layout gives up the shared slot, so a retry can create a new banner.
        releaseBanner()
        reportLoadError(error)
    }

    override fun onAdScreenDismissed(adInfo: AdInfo?) {}
    override fun onAdScreenPresented(adInfo: AdInfo?) {}

    override fun onImpressionSuccess(ad: ImpressionData) {
        reportImpressionRevenue(ad, adInfo)
    }

    override fun impressionComplete() {
        releaseBanner()
        // After an impression the banner is released, and "Impression done" is reported as a load
        // failure with CODE_NOT_READY and 0f.
        onAdFailedToLoad("Impression done", AdError.CODE_NOT_READY, 0f)
    }
}
