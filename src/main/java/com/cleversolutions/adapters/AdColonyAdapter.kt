/*
 * Connects the AdColony SDK to mediation. initMain reads three app-level ids from the adapter's
 * own settings, configures AdColony with the app id and reports the result. The init methods then
 * build one agent per format from each entry's zone id, where format codes 1, 2 and 4 select the
 * banner, interstitial and rewarded keys. Bidding units receive this adapter, so they can read the
 * ids that initMain stored.
 */
package com.cleversolutions.adapters

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.cleversolutions.adapters.adcolony.AdColonyBannerAgent
import com.cleversolutions.adapters.adcolony.AdColonyBiddingUnit
import com.cleversolutions.adapters.adcolony.AdColonyInterstitialAgent
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo

/**
 * Adapter for AdColony; each entry's id is a zone. The app-level ids, read at initialization,
 * also go into the bid requests.
 */
class AdColonyAdapter : MediationAdapter("AdColony") {

    /**
     * Empty until initMain runs; readable from outside for bid requests, but written only here.
     */
    var appID = ""
        private set
    var appPublisherId = ""
        private set
    var sspId = ""
        private set

    override val adapterVersion: String
        get() = "4.8.0"

    override val networkClass: kotlin.reflect.KClass<out Any>
        get() = AdColonyInterstitial::class

    override fun getVersionAndVerify(): String {
        return AdColony.getSDKVersion()
    }

    override fun initMain() {
        appID = appSetting("app_Id")
        appPublisherId = appSetting("publisher_Id")
        sspId = appSetting("ssp_Id")
        // Test mode is on exactly when the mediation is in demo ad mode.
        val options = AdColonyAppOptions().setTestModeEnabled(isDemoAdMode())
        // The boolean from configure is the only success signal, so a failure is reported as
        // "Configure failed" with no further detail.
        if (AdColony.configure(contextService.application, options, appID)) onInitialized(true, "")
        else onInitialized(false, "Configure failed")
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        return AdColonyBannerAgent(info.unitId(1), null)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return AdColonyInterstitialAgent(info.unitId(2), false, null)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return AdColonyInterstitialAgent(info.unitId(4), true, null)
    }

    override fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        if (!info.isBidding) return null
        // Only a banner bidding unit receives the size: for example, type 2 with a size passes
        // null.
        return AdColonyBiddingUnit(type, info, info.unitId(type), this, if (type == 1) size else null)
    }
}
