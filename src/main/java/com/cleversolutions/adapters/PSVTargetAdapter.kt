/*
 * Connects the TargetAdSdk to the mediation framework. initMain passes the debug flag, demo mode,
 * the context service and an Android TV flag to the SDK, then calls initialize() and reports
 * success straight away. Banner, interstitial and rewarded requests each get a new Target agent
 * built from the mediation info. getVersionAndVerify returns the adapter's own version string
 * rather than asking the SDK for one.
 */
package com.cleversolutions.adapters

import android.content.res.Configuration
import android.util.DisplayMetrics
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.targetad.TargetAdSdk
import com.cleversolutions.targetad.TargetBannerAgent
import com.cleversolutions.targetad.TargetFullscreenAgent
import com.cleversolutions.targetad.views.InterstitialAdActivity

class PSVTargetAdapter : MediationAdapter("PSVTarget") {

    override val adapterVersion: String
        get() {
            return "3.1.9"
        }

    override val requiredVersion: String
        get() = ""

    override val networkClass: kotlin.reflect.KClass<out Any>
        get() = InterstitialAdActivity::class

    /**
     * The version comes from the adapterVersion constant, so no SDK call is made here.
     */
    override fun getVersionAndVerify(): String {
        return adapterVersion
    }

    override fun onDebugModeChanged(debug: Boolean) {
        TargetAdSdk.setDebugMode(debug)
    }

    /**
     * All SDK setters run before TargetAdSdk.initialize(), and onInitialized(true, ...) reports
     * success right after that call returns, without waiting for any callback.
     */
    override fun initMain() {
        onDebugModeChanged(settings.debugMode)
        TargetAdSdk.setDemoMode(isDemoAdMode())
        TargetAdSdk.setContextService(contextService)
        val resources = contextService.context.resources
        val metrics = resources.displayMetrics
        // Masking with SCREENLAYOUT_SIZE_MASK keeps only the screen-size bits of screenLayout, so
        // an xlarge screen compares equal to SCREENLAYOUT_SIZE_XLARGE.
        val screenSize = (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK)
        // Check Android TV
        val isAndroidTV = screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE
                && (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
                || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
                || metrics.densityDpi == DisplayMetrics.DENSITY_TV
                || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)
        // The flag is true only for an xlarge screen at medium, high, TV or xhigh density. An
        // xlarge screen at xxhigh density, or a large screen at TV density, gives false.
        TargetAdSdk.setAndroidTV(isAndroidTV)
        TargetAdSdk.initialize()
        onInitialized(true, "")
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // The requested AdSize is not passed on, so every banner size gets the same kind of agent.
        return TargetBannerAgent(info, true)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // Interstitial and rewarded share TargetFullscreenAgent and differ only in the AdType they
        // pass.
        return TargetFullscreenAgent(info, AdType.Interstitial)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return TargetFullscreenAgent(info, AdType.Rewarded)
    }
}
