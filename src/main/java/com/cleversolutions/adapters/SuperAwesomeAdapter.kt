/*
 * Connects the SuperAwesome SDK to the mediation framework. initMain starts AwesomeAds with the
 * debug flag, enables the small click area and the close button for video ads, and turns on test
 * mode for video and interstitial ads in demo mode. It then reports through onInitializeDelayed
 * rather than an immediate result. Placement IDs are read as integers from each MediationInfo's
 * settings and handed to BannerAgent or InterstitialAgent.
 */
package com.cleversolutions.adapters

import com.cleversolutions.adapters.awesome.BannerAgent
import com.cleversolutions.adapters.awesome.InterstitialAgent
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import tv.superawesome.sdk.publisher.AwesomeAds
import tv.superawesome.sdk.publisher.SAInterstitialAd
import tv.superawesome.sdk.publisher.SAVersion
import tv.superawesome.sdk.publisher.SAVideoAd

class SuperAwesomeAdapter : MediationAdapter("SuperAwesome") {

    override val adapterVersion: String
        get() {
            return "9.1.0.1"
        }

    override val requiredVersion: String
        get() = "9.1.0"

    override val networkClass: kotlin.reflect.KClass<out Any>
        get() = SAInterstitialAd::class

    override fun getVersionAndVerify(): String {
        // The version is read from the SDK at runtime, unlike the fixed adapterVersion string.
        return SAVersion.getSDKVersionNumber()
    }

    override fun initMain() {
        AwesomeAds.init(contextService.application, settings.debugMode)
        SAVideoAd.setSmallClick(true)
        SAVideoAd.setCloseButton(true)
        // Test mode is only ever switched on here; nothing in this method turns it off when demo
        // mode is false.
        if (isDemoAdMode()) {
            SAVideoAd.setTestMode(true)
            SAInterstitialAd.setTestMode(true)
        }
        onInitializeDelayed()
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        // The mute preference is forwarded as the mute-on-start option for SAVideoAd playback.
        SAVideoAd.setMuteOnStart(muted)
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // Sizes shorter than 50 go to the base class. For example, a height of 32 falls through to
        // super, while 50 creates a BannerAgent.
        if (size.height < 50) return super.initBanner(info, size)
        val pref = info.readSettings()
        // Only the medium rectangle reads banner_IdMREC; every other size of height 50 or more
        // uses banner_Id.
        return if (size == AdSize.MEDIUM_RECTANGLE)
            BannerAgent(pref.getInt("banner_IdMREC"))
        else
            BannerAgent(pref.getInt("banner_Id"))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val pref = info.readSettings()
        // The ad counts as video when the label is "Video" or isInterVideo is above 0. A missing
        // isInterVideo defaults to 0, so a "Video" label alone is enough. The last argument stays
        // false for interstitials.
        return InterstitialAgent(
            pref.getInt("inter_Id"),
            info.label == "Video" || pref.optInt("isInterVideo", 0) > 0,
            false)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        // Rewarded ads always pass true for both flags, unlike interstitials, which pass false as
        // the last argument.
        return InterstitialAgent(
            info.readSettings().getInt("reward_Id"),
            true,
            true
        )
    }
}
