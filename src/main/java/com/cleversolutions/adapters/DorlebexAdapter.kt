/*
 * Connects the Dorlebex library to mediation. initMain reads the ids from this adapter's own
 * settings and starts the library, and the library's init listener reports either success or its
 * error text. Agents take no unit ids: banners get a plain banner agent, while interstitial and
 * rewarded share one agent class told apart by the controller's ad type. Debug mode toggles the
 * library's SdkDebug flag, which gates its debug log lines.
 */
package com.cleversolutions.adapters

import com.cleversolutions.adapters.dorlebex.DorlebexBannerAgent
import com.cleversolutions.adapters.dorlebex.DorlebexInterstitialAgent
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.dorlebex.sdk.api.DorlebexSDK
import com.dorlebex.sdk.api.InterstitialController
import com.dorlebex.sdk.api.general.utils.SdkDebug

/**
 * Adapter for the Dorlebex HTML ad library. The network's settings JSON holds the app-level ids
 * "publisher_Id" and "auth_Token" (and, optionally, "app_Id"); initialization ends when the
 * library has its configuration from its server.
 */
class DorlebexAdapter : MediationAdapter("Dorlebex") {

    /**
     * Read from the library itself rather than fixed in the adapter.
     */
    override val adapterVersion: String
        get() = DorlebexSDK.getSDKVersion()

    override fun onDebugModeChanged(debug: Boolean) {
        SdkDebug.enabled = debug
    }

    override fun initMain() {
        val pref = networkInfo?.readSettings()
        // Without the adapter's own settings, initialization fails at once and the library is
        // never called.
        if (pref == null) {
            onInitialized(false, "Dorlebex settings not found")
            return
        }
        // optString gives an empty string for a missing key, so an empty app_Id is turned into
        // null, while a missing publisher id or token is passed as an empty string.
        DorlebexSDK.initialize(contextService.context, pref.optString("publisher_Id"),
            pref.optString("auth_Token"), pref.optString("app_Id").ifEmpty { null },
            object : DorlebexSDK.InitListener {
                override fun onInitSuccess() {
                    onInitialized(true, "")
                }

                override fun onInitError(error: String) {
                    onInitialized(false, error)
                }
            })
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        return DorlebexBannerAgent()
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return DorlebexInterstitialAgent(InterstitialController.AdType2.INTERSTITIAL)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return DorlebexInterstitialAgent(InterstitialController.AdType2.REWARDED_VIDEO)
    }
}
