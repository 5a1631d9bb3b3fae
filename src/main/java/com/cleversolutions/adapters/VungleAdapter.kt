/*
 * Connects Vungle to mediation. initMain stores the app, publisher and endpoint ids from the
 * adapter's own settings, then starts Vungle with the app id and reports the result from the init
 * callback. Banner and fullscreen agents get the entry's placement id with no markup. Bidding
 * entries get a unit that holds this adapter, from which it can read the stored ids. Interstitial
 * and rewarded share one agent class.
 */
package com.cleversolutions.adapters

import com.cleversolutions.adapters.vungle.VungleBannerAgent
import com.cleversolutions.adapters.vungle.VungleBiddingUnit
import com.cleversolutions.adapters.vungle.VungleFullscreenAgent
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.vungle.warren.InitCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException

/**
 * Adapter for Vungle; each entry's id is a placement. The app-level ids, read at initialization,
 * also go into the bid requests.
 */
class VungleAdapter : MediationAdapter("Vungle") {

    /**
     * Empty until initMain runs; public getters with private setters.
     */
    var appID = ""
        private set
    var publisherId = ""
        private set
    var endPointId = ""
        private set

    override val adapterVersion: String
        get() = "6.12.1"

    override val requiredVersion: String
        get() = "6.12.1"

    override val networkClass: kotlin.reflect.KClass<out Any>
        get() = Vungle::class

    override fun initMain() {
        appID = appSetting("app_Id")
        publisherId = appSetting("publisher_Id")
        endPointId = appSetting("endpoint_Id")
        Vungle.init(appID, contextService.context, object : InitCallback {
            override fun onSuccess() {
                onInitialized(true, "")
            }

            override fun onError(exception: VungleException?) {
                // A null exception, or one with no localized message, is reported as "Init
                // failed".
                onInitialized(false, exception?.localizedMessage ?: "Init failed")
            }
        })
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        return VungleBannerAgent(info.unitId(1), null)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // A null markup means the agent is not serving a won bid and loads the placement directly.
        return VungleFullscreenAgent(info.unitId(2), null)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return VungleFullscreenAgent(info.unitId(4), null)
    }

    override fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        if (!info.isBidding) return null
        // Non-bidding entries get null; unlike AdColony, no size is passed to the unit.
        return VungleBiddingUnit(type, info, info.unitId(type), this)
    }
}
