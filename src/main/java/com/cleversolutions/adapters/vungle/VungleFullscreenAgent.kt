/*
 * Serves one Vungle placement as a full-screen ad. requestAd and showAd call Vungle with the
 * placement and optional markup, and the agent is its own load and play callback. Callbacks ignore
 * events for other placements. The isShowing flag decides whether an error fails the show or goes
 * to VungleBannerRegistry as a load error. Rewarding and ending map onto the mediation's completed
 * and closed events.
 */
package com.cleversolutions.adapters.vungle

import com.cleversolutions.ads.mediation.MediationAgent
import com.vungle.warren.AdConfig
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException

/**
 * Interstitial or rewarded agent for one Vungle placement; markup, when present, is the ad of a
 * won bid.
 */
internal class VungleFullscreenAgent(
    private val placementId: String,
    private val markup: String?
) : MediationAgent(), LoadAdCallback, PlayAdCallback {

    // Set while the ad plays, so an error then fails the show rather than the load.
    private var isShowing = false

    /**
     * Starts as the placement id and is replaced when the SDK reports a creative id.
     */
    override var creativeIdentifier: String? = placementId

    override val versionInfo = "6.12.1"

    override fun requestAd() {
        Vungle.loadAd(placementId, markup, AdConfig(), this)
    }

    override fun showAd() {
        // Checked first so an unready ad fails the show at once, with isShowing still false.
        if (!Vungle.canPlayAd(placementId, markup)) {
            showFailed("Ad not ready")
            return
        }
        val config = AdConfig()
        // Mute follows the mediation's ad settings at the moment of showing.
        config.setMuted(adSettings.mutedAdSounds)
        // Set before playAd so an error raised during play counts as a show failure.
        isShowing = true
        Vungle.playAd(placementId, markup, config, this)
    }

    override fun onAdLoad(placement: String?) {
        if (placement == placementId) onAdLoaded()
    }

    override fun creativeId(creativeId: String?) {
        creativeIdentifier = creativeId
    }

    override fun onAdStart(placement: String?) {
        if (placement == placementId) onAdShown()
    }

    override fun onAdViewed(placement: String?) {
    }

    override fun onAdClick(placement: String?) {
        if (placement == placementId) onAdClicked()
    }

    override fun onAdRewarded(placement: String?) {
        if (placement == placementId) onAdCompleted()
    }

    override fun onAdEnd(placement: String?) {
        // Only the first end while showing closes the ad; a later onAdEnd, after isShowing was
        // cleared, is ignored.
        if (placement != placementId || !isShowing) return
        isShowing = false
        onAdClosed()
    }

    /**
     * Left empty; closing is handled by the one-argument onAdEnd.
     */
    override fun onAdEnd(placement: String?, wasSuccessfulView: Boolean, wasCallToActionClicked: Boolean) {
    }

    override fun onAdLeftApplication(placement: String?) {
    }

    override fun onError(placement: String?, error: VungleException?) {
        if (placement != placementId) return
        if (isShowing) {
            isShowing = false
            showFailed(error?.localizedMessage ?: "Unknown error")
        } else {
            // An error outside a show goes to the shared registry as a load error.
            VungleBannerRegistry.reportLoadError(this, error)
        }
    }
}
