/*
 * Presents a SuperAwesome interstitial or video zone as a mediation agent; a video zone can also
 * be rewarded. Video requests go through VideoEventRouter, which holds the video listener, while
 * static requests make this agent the SAInterstitialAd listener. If the SDK already has an ad for
 * the zone, loaded is reported at once and no load starts. onEvent accepts load results only for
 * its own zone, and accepts show events only while isShowing is set. After a load, the creative
 * identifier becomes the SDK's creative id when it can be read.
 */
package com.cleversolutions.adapters.awesome

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.NotFoundIDException

import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAInterface
import tv.superawesome.sdk.publisher.SAInterstitialAd
import tv.superawesome.sdk.publisher.SAVersion
import tv.superawesome.sdk.publisher.SAVideoAd

internal class InterstitialAgent(
        val zoneId: Int,
        private val isVideo: Boolean,
        private val isRewarded: Boolean
) : MediationAgent(), SAInterface {

    /**
     * Set by showAd and cleared by adClosed or adFailedToShow; show-stage events are acted on only
     * while it is true, whatever their placement.
     */
    private var isShowing = false
    private var creativeId: String

    init {
        // Zone 0 is rejected when the agent is built, so every later SDK call gets a nonzero zone.
        if (zoneId == 0) throw NotFoundIDException("id")
        creativeId = zoneId.toString()
    }

    override val creativeIdentifier: String get() {
        return creativeId
    }

    fun setCreativeId(value: String) {
        creativeId = value
    }

    override val versionInfo: String get() {
        return SAVersion.getSDKVersionNumber()
    }

    override val isShowWithoutNetwork: Boolean get() {
        return false
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        // Any Throwable from the lookup is swallowed and the old id is kept; the loaded state was
        // already reported by the base call above.
        try {
            val creative = if (isVideo) SAVideoAd.getAd(zoneId)?.creative
            else SAInterstitialAd.getAd(zoneId)?.creative
            // If the cached ad or its creative is missing, the zone id is used instead; for zone
            // 123 with no creative the identifier stays "123".
            setCreativeId((creative?.id ?: zoneId).toString())
        } catch (ignored: Throwable) {
        }
    }

    override fun onEvent(placement: Int, event: SAEvent?) {
        when (event) {
            // The interstitial listener is shared by all zones, so load results count only for
            // this agent's zone.
            SAEvent.adAlreadyLoaded, SAEvent.adLoaded -> if (zoneId == placement) onAdLoaded()
            SAEvent.adEmpty -> if (zoneId == placement) onAdFailedToLoad("No Fill", AdError.CODE_NO_FILL)
            SAEvent.adFailedToLoad -> if (zoneId == placement) onAdFailedToLoad("Load failed", AdError.CODE_INTERNAL_ERROR)
            SAEvent.adShown -> if (isShowing) onAdShown()
            SAEvent.adClicked -> if (isShowing) onAdClicked()
            // Completion is reported only for rewarded zones, when the ad ends while it is
            // showing.
            SAEvent.adEnded -> if (isShowing && isRewarded) onAdCompleted()
            SAEvent.adFailedToShow -> if (isShowing) {
                isShowing = false
                showFailed("Internal")
            }
            SAEvent.adClosed -> if (isShowing) {
                isShowing = false
                onAdClosed()
            }
            else -> {
            }
        }
    }

    override fun onRequestMainThread() {
        if (isVideo) {
            VideoEventRouter.load(this)
        } else {
            SAInterstitialAd.setListener(this)
            // A cached ad counts as loaded at once, with no new network load.
            if (SAInterstitialAd.hasAdAvailable(zoneId)) {
                onAdLoaded()
            } else {
                SAInterstitialAd.load(zoneId, findActivity())
            }
        }
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd() {
        // The flag is set before the availability checks, so events fired during play are
        // accepted.
        isShowing = true
        if (isVideo) {
            if (SAVideoAd.hasAdAvailable(zoneId)) {
                // The close-button warning is shown only for rewarded zones, and the start-muted
                // setting comes from the ad settings.
                SAVideoAd.setCloseButtonWarning(isRewarded)
                SAVideoAd.setMuteOnStart(adSettings.mutedAdSounds)
                SAVideoAd.play(zoneId, findActivity())
            } else showFailed("Ad not ready")
        } else {
            if (SAInterstitialAd.hasAdAvailable(zoneId)) SAInterstitialAd.play(zoneId, findActivity())
            else showFailed("Ad not ready")
        }
    }
}
