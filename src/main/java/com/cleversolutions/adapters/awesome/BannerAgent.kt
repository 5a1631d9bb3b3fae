/*
 * Presents a SuperAwesome banner for one zone as a mediation banner. requestAd builds a banner on
 * the current activity, makes this agent its listener, starts the zone load and arms a pending
 * play, which the next resume uses. onEvent drops events for other placements and turns the rest
 * into loaded, failed and clicked callbacks. disposeAd sends the banner to onDestroyMainThread,
 * where it is closed, and clears the reference that view returns.
 */
package com.cleversolutions.adapters.awesome

import android.app.Activity

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.mediation.MediationBannerAgent

import tv.superawesome.lib.sautils.SAUtils
import tv.superawesome.sdk.publisher.SABannerAd
import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAInterface
import tv.superawesome.sdk.publisher.SAVersion

class BannerAgent(
        private val zoneId: Int
) : MediationBannerAgent(), SAInterface {

    var ad: SABannerAd? = null
        get() = field
        set(value) {
            field = value
        }

    // Set after a load request; the banner is played on the next resume
    private var playPending = false

    override val view: SABannerAd?
        get() = ad

    override fun disposeAd() {
        super.disposeAd()
        // The banner is closed even while it still waits for its first resume, so it drops its
        // listener before the reference is dropped.
        destroyMainThread(view)
        ad = null
    }

    override val creativeIdentifier: String get() {
        return zoneId.toString()
    }

    override val versionInfo: String get() {
        return SAVersion.getSDKVersionNumber()
    }

    /**
     * Only an SABannerAd target is closed; any other target gets just the base handling.
     */
    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? SABannerAd)?.close()
    }

    override fun onEvent(placement: Int, event: SAEvent?) {
        if (zoneId != placement) return
        when (event) {
            SAEvent.adAlreadyLoaded, SAEvent.adLoaded -> onAdLoaded()
            SAEvent.adEmpty -> onAdFailedToLoad("No Fill", AdError.CODE_NO_FILL)
            SAEvent.adFailedToLoad -> onAdFailedToLoad("Load failed", AdError.CODE_INTERNAL_ERROR)
            // A show failure is reported through the load-failure callback with the internal error
            // code.
            SAEvent.adFailedToShow -> onAdFailedToLoad("Internal", AdError.CODE_INTERNAL_ERROR)
            SAEvent.adClicked -> onAdClicked()
            else -> {
            }
        }
    }

    override fun requestAd() {
        val activity = findActivity()
        val banner = SABannerAd(activity)
        banner.setId(SAUtils.randomNumberBetween(1000000, 1500000))
        banner.setListener(this)
        // Test mode is switched on only when the agent runs in demo mode.
        if (isDemo()) banner.setTestMode(true)
        banner.setColorTransparent()
        banner.layoutParams = createAdaptiveLayout()
        banner.load(zoneId)
        // The reference is stored after load is called, so view returns the new banner from here
        // on.
        ad = banner
        playPending = true
    }

    override fun resume() {
        super.resume()
        if (playPending) {
            playPending = false
            // If the ad was disposed before this resume, view is null and nothing plays, but the
            // flag is still cleared.
            view?.play(findActivity())
        }
    }
}
