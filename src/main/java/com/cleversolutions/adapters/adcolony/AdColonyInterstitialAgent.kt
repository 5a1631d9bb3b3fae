/*
 * Drives AdColony interstitial and rewarded ads for a single zone through the mediation agent
 * lifecycle. requestAd checks that the SDK is initialized and requests an interstitial with
 * optional markup. The inner InterstitialListener stores a filled ad through setInterstitial and
 * relays open, close, click and expiry only for the ad currently held. showAd refuses a missing or
 * expired ad, registers this agent as the reward listener for rewarded ads, and calls show().
 * onReward becomes onAdCompleted, and disposeAd destroys and clears the held ad.
 */
package com.cleversolutions.adapters.adcolony

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
import com.adcolony.sdk.AdColonyZone
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.mediation.MediationAgent

class AdColonyInterstitialAgent(
    val zone: String,
    val isRewarded: Boolean,
    private val markup: String?
) : MediationAgent(), AdColonyRewardListener {

    /**
     * This agent reports that its ads cannot be shown without a network connection.
     */
    override val isShowWithoutNetwork: Boolean
        get() = false

    private var interstitial: AdColonyInterstitial? = null
    private val listener = InterstitialListener()

    fun setInterstitial(value: AdColonyInterstitial?) {
        interstitial = value
    }

    /**
     * The ad is cached only when the base class agrees and an ad object is held. After disposeAd,
     * or before any fill, this is false.
     */
    override val isAdCached: Boolean
        get() = super.isAdCached && interstitial != null

    override val versionInfo: String
        get() {
            return "4.8.0"
        }
    override val creativeIdentifier: String
        get() = zone

    // Tests AdColony sdk is initialized
    private val isSdkVersionEmpty: Boolean
        get() = AdColony.getSDKVersion().isEmpty()

    /**
     * An empty SDK version is treated as "not initialized" and fails the load without any request.
     */
    override fun requestAd() {
        if (isSdkVersionEmpty) {
            onAdFailedToLoad("Not initialized", AdError.CODE_INTERNAL_ERROR, 5.0f)
        } else {
            val options = AdColonyAdOptions()
            // AD Markup
            markup?.let { options.setOption("adm", it) }
            AdColony.requestInterstitial(zone, listener, options)
        }
    }

    override fun showAd() {
        // The field is copied into a local so the null and expiry checks and the show() call all
        // use the same reference.
        val interstitial = this.interstitial
        // Check if the controller is not null or expired
        when {
            interstitial == null -> showFailed("Ad not ready")
            interstitial.isExpired -> showFailed("Ad is expired")
            else -> {
                // Only rewarded agents register themselves, and they do it just before showing, so
                // onReward reaches this agent for its own display.
                if (isRewarded) AdColony.setRewardListener(this)
                // A false result from show() is reported as a show failure.
                if (!interstitial.show()) showFailed("Look at AdColony console for details")
            }
        }
    }

    override fun onReward(reward: AdColonyReward) {
        // Every reward callback is reported as completion; the contents of the reward are not
        // read.
        onAdCompleted()
    }

    override fun disposeAd() {
        super.disposeAd()
        // The ad is destroyed and then cleared, so isAdCached turns false and later callbacks for
        // that ad no longer match.
        interstitial?.destroy()
        interstitial = null
    }

    /**
     * An inner class, so it reads this agent's interstitial field directly. Comparing each
     * callback's ad with that field makes events from a replaced or disposed ad do nothing.
     */
    private inner class InterstitialListener : AdColonyInterstitialListener() {

        override fun onOpened(ad: AdColonyInterstitial?) {
            if (interstitial != ad) return
            onAdShown()
        }

        override fun onClosed(ad: AdColonyInterstitial?) {
            if (interstitial != ad) return
            onAdClosed()
        }

        override fun onExpiring(ad: AdColonyInterstitial?) {
            if (interstitial != ad) return
            // Expiry of the held ad is reported as a load failure with CODE_NOT_READY.
            onAdFailedToLoad("Content expiring", AdError.CODE_NOT_READY, 0.0f)
        }

        override fun onClicked(ad: AdColonyInterstitial?) {
            if (interstitial != ad) return
            onAdClicked()
        }

        override fun onRequestFilled(ad: AdColonyInterstitial?) {
            // Nothing is stored yet at this point, so a fill is matched by zone ID instead of by
            // ad object.
            if (zone != ad?.zoneID) return
            if (isRewarded) {
                // A rewarded agent fails with a configuration error only when AdColony knows the
                // zone and marks it as not rewarded. A null zone lookup lets the ad through.
                val acZone = AdColony.getZone(zone)
                if (acZone != null && !acZone.isRewarded) {
                    onAdFailedToLoad("Zone used for rewarded video have no reward option", AdError.CODE_CONFIGURATION_ERROR)
                    return
                }
            }
            setInterstitial(ad)
            onAdLoaded()
        }

        override fun onRequestNotFilled(acZone: AdColonyZone?) {
            if (zone != acZone?.zoneID) return
            // The first matching branch wins. A type-1 zone is a configuration error here, then an
            // invalid zone is an internal error, and anything else is no fill.
            when {
                // Called when an ad is not available because of insufficient demand for ads in this zone
                acZone.zoneType == 1 -> onAdFailedToLoad("Ad Zone have invalid format", AdError.CODE_CONFIGURATION_ERROR)
                !acZone.isValid -> onAdFailedToLoad("Ad Zone invalid", AdError.CODE_INTERNAL_ERROR)
                else -> onAdFailedToLoad("No Fill", AdError.CODE_NO_FILL)
            }
        }

        /**
         * Leaving the application is not reported to the mediation layer.
         */
        override fun onLeftApplication(ad: AdColonyInterstitial?) {
        }
    }
}
