/*
 * Connects Unity Ads to mediation, with the adapter itself as the initialization listener.
 * initMain passes the app id and the test-mode flag, and the two listener methods report the
 * result. Agents get the entry's placement id. Interstitial and rewarded share one agent class and
 * differ only in which settings key supplies the id.
 */
package com.cleversolutions.adapters

import com.cleversolutions.adapters.unity.UnityBannerAgent
import com.cleversolutions.adapters.unity.UnityInterstitialAgent
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds

/**
 * Adapter for Unity Ads; one agent class serves interstitial and rewarded placements. Test mode
 * follows the demo ad mode.
 */
class UnityAdsAdapter : MediationAdapter("UnityAds"), IUnityAdsInitializationListener {

    override val adapterVersion: String
        get() = "4.6.1"

    override val networkClass: kotlin.reflect.KClass<out Any>
        get() = UnityAds::class

    override fun getVersionAndVerify(): String {
        return UnityAds.getVersion()
    }

    override fun initMain() {
        UnityAds.initialize(contextService.context, appSetting("app_Id"), isDemoAdMode(), this)
    }

    override fun onInitializationComplete() {
        onInitialized(true, "")
    }

    override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?) {
        // Prefers the SDK's message, then the error enum's name, and falls back to a fixed text
        // when both are null.
        onInitialized(false, message ?: error?.name ?: "Unknown error")
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // Format code 1 reads banner_Id from the entry's settings.
        return UnityBannerAgent(info.unitId(1))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return UnityInterstitialAgent(info.unitId(2))
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return UnityInterstitialAgent(info.unitId(4))
    }
}
