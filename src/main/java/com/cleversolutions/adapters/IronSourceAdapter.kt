/*
 * Connects IronSource to mediation in two modes. A single DemandOnlyListener is registered as the
 * SDK-wide demand-only interstitial and rewarded listener, and it hands out per-instance agents.
 * LevelPlay agents instead take the whole network entry. initMain registers the listeners before
 * calling IronSource.init and reports success when init completes. Banners always use the
 * LevelPlay agent.
 */
package com.cleversolutions.adapters

import com.cleversolutions.adapters.ironsource.DemandOnlyListener
import com.cleversolutions.adapters.ironsource.IronSourceBannerAgent
import com.cleversolutions.adapters.ironsource.IronSourceInterstitialAgent
import com.cleversolutions.adapters.ironsource.IronSourceRewardedAgent
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.utils.IronSourceUtils

/**
 * Adapter for IronSource. An interstitial or rewarded entry that names an instance id is served
 * by the demand-only instance; without one it is served by LevelPlay.
 */
class IronSourceAdapter : MediationAdapter("IronSource") {

    /**
     * Shared by every demand-only agent this adapter creates, for both interstitial and rewarded.
     */
    private val demandOnly = DemandOnlyListener()

    override val adapterVersion: String
        get() = "7.3.0"

    override val networkClass: kotlin.reflect.KClass<out Any>
        get() = IronSourceBannerLayout::class

    override fun getVersionAndVerify(): String {
        return IronSourceUtils.getSDKVersion()
    }

    override fun initMain() {
        IronSource.setISDemandOnlyInterstitialListener(demandOnly)
        IronSource.setISDemandOnlyRewardedVideoListener(demandOnly)
        // The completion callback carries no status, so success is always reported.
        IronSource.init(contextService.context, appSetting("app_Id")) {
            onInitialized(true, "")
        }
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        return IronSourceBannerAgent().also { it.setMediationInfo(info) }
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // optString gives an empty string for a missing key, so an entry without inter_Id falls
        // through to LevelPlay, while any non-empty value, even "0", selects demand-only.
        val instanceId = info.readSettings().optString("inter_Id")
        if (instanceId.isNotEmpty()) return demandOnly.createAgent(instanceId, 2)
        return IronSourceInterstitialAgent().also { it.setMediationInfo(info) }
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val instanceId = info.readSettings().optString("reward_Id")
        // The same rule applies to rewarded, keyed on reward_Id, with format code 4 for the agent.
        if (instanceId.isNotEmpty()) return demandOnly.createAgent(instanceId, 4)
        return IronSourceRewardedAgent().also { it.setMediationInfo(info) }
    }
}
