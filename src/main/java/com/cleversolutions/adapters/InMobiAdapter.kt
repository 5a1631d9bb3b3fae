/*
 * Connects InMobi to mediation. initMain starts the SDK with the app id from the adapter's own
 * settings and reports success exactly when the callback's error is null. Each init method parses
 * the entry's unit id as a Long placement, and bidding entries get a unit that builds its own
 * agents.
 */
package com.cleversolutions.adapters

import com.cleversolutions.adapters.inmobi.AdapterBiddingUnit
import com.cleversolutions.adapters.inmobi.BannerAgent
import com.cleversolutions.adapters.inmobi.InterstitialAgent
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.inmobi.ads.InMobiBanner
import com.inmobi.sdk.InMobiSdk

/**
 * Adapter for InMobi; each entry's id is a numeric placement. A bidding entry bids with the price
 * of a preloaded ad.
 */
class InMobiAdapter : MediationAdapter("InMobi") {

    override val adapterVersion: String
        get() = "10.1.3"

    override val networkClass: kotlin.reflect.KClass<out Any>
        get() = InMobiBanner::class

    override fun getVersionAndVerify(): String {
        return InMobiSdk.getVersion()
    }

    override fun initMain() {
        // Reports the error's message, or an empty string when there is no error or it carries no
        // message.
        InMobiSdk.init(contextService.context, appSetting("app_Id"), null) { error ->
            onInitialized(error == null, error?.message ?: "")
        }
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // toLong turns "1234" into 1234L and throws NumberFormatException on a non-numeric id such
        // as "abc".
        return BannerAgent(info.unitId(1).toLong(), null)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return InterstitialAgent(info.unitId(2).toLong(), null)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return InterstitialAgent(info.unitId(4).toLong(), null)
    }

    override fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        // A non-bidding entry gets null; the size argument is not used here.
        if (!info.isBidding) return null
        return AdapterBiddingUnit(type, info, info.unitId(type).toLong())
    }
}
