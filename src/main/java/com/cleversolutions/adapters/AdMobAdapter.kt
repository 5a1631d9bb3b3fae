/*
 * Connects Google Mobile Ads to mediation. initMain starts MobileAds and reports success from its
 * completion callback. Each init method builds an agent from the entry's unit id and a fresh
 * AdRequest.Builder. Banner entries choose between a native-rendering agent and a standard banner
 * agent by label, app-open ads get their own unit from the given id, and the mediation's mute
 * setting is forwarded to the SDK.
 */
package com.cleversolutions.adapters

import com.cleversolutions.adapters.admob.AdMobAppOpenUnit
import com.cleversolutions.adapters.admob.AdMobBannerAgent
import com.cleversolutions.adapters.admob.BannerAgent
import com.cleversolutions.adapters.admob.InterstitialAgent
import com.cleversolutions.adapters.admob.RewardedAgent
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.mediation.AppOpenAdAdapter
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

/**
 * Adapter for Google Mobile Ads; a banner entry labelled "Native" renders a native ad as the
 * banner. Each agent gets its own request builder.
 */
class AdMobAdapter : MediationAdapter("AdMob") {

    override val adapterVersion: String
        get() = "22.1.0"

    override val networkClass: kotlin.reflect.KClass<out Any>
        get() = AdView::class

    override fun initMain() {
        MobileAds.initialize(contextService.context) {
            // Success is reported without inspecting the initialization status the callback
            // receives.
            onInitialized(true, "")
        }
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        MobileAds.setAppMuted(muted)
    }

    /**
     * The label match is exact and case-sensitive, so an entry labelled "native" gets the standard
     * banner agent.
     */
    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // The banner refreshes through the container, not by itself.
        return if (info.label == "Native") BannerAgent(info.unitId(1), AdRequest.Builder())
        else AdMobBannerAgent(info.unitId(1), AdRequest.Builder(), false)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return InterstitialAgent(info.unitId(2), AdRequest.Builder())
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return RewardedAgent(info.unitId(4), AdRequest.Builder())
    }

    /**
     * owner is not used; only the given unit id selects the ad.
     */
    override fun initAppOpenAd(unitId: String, owner: CASAppOpen): AppOpenAdAdapter? {
        return AdMobAppOpenUnit(unitId, AdRequest.Builder())
    }
}
