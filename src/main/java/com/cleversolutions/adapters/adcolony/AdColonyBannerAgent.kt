/*
 * Loads AdColony banner views for a single zone and reports the results to the mediation base
 * class. requestAd treats an empty SDK version as "not initialized", maps sizeId to an AdColony
 * size, adds the markup if there is one, and asks AdColony for a view. The nested BannerListener
 * drops callbacks for other zones, checks the returned view, and stores it through setAdView
 * before calling onAdLoaded. disposeAd destroys the stored view on the main thread and clears it,
 * so view becomes null.
 */
package com.cleversolutions.adapters.adcolony

import android.view.View
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdOptions
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyZone
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.mediation.MediationBannerAgent

/**
 * The zone both keys the request and filters listener callbacks. When markup is non-null, it is
 * sent as the "adm" option on every request.
 */
class AdColonyBannerAgent(
    val zone: String,
    private val markup: String?
) : MediationBannerAgent() {

    private var adView: AdColonyAdView? = null
    /**
     * One listener is created per agent and reused for every request; it keeps a reference back to
     * this agent.
     */
    private val listener = BannerListener(this)

    override val view: AdColonyAdView?
        get() = adView

    fun setAdView(value: AdColonyAdView?) {
        adView = value
    }

    override val versionInfo: String
        get() {
            return "4.8.0"
        }

    /**
     * The zone ID also serves as the creative identifier.
     */
    override val creativeIdentifier: String
        get() = zone

    // Tests AdColony sdk is initialized
    private val isSdkVersionEmpty: Boolean
        get() = AdColony.getSDKVersion().isEmpty()

    /**
     * Base handling runs first; only AdColonyAdView targets are destroyed after it.
     */
    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is AdColonyAdView) target.destroy()
    }

    override fun requestAd() {
        if (isSdkVersionEmpty) {
            // When the SDK reports no version, the load fails with an internal error and AdColony
            // is never contacted.
            onAdFailedToLoad("Not initialized", AdError.CODE_INTERNAL_ERROR, 5.0f)
            return
        }
        val options = AdColonyAdOptions()
        // AD Markup
        markup?.let { options.setOption("adm", it) }
        val size: AdColonyAdSize
        // sizeId 1 maps to LEADERBOARD and 2 to MEDIUM_RECTANGLE; any other value, 0 included,
        // maps to BANNER.
        when (sizeId) {
            1 -> size = AdColonyAdSize.LEADERBOARD
            2 -> size = AdColonyAdSize.MEDIUM_RECTANGLE
            else -> size = AdColonyAdSize.BANNER
        }
        AdColony.requestAdView(zone, listener, size, options)
    }

    override fun disposeAd() {
        // Base disposal runs first. The view is then destroyed through destroyMainThread and the
        // reference cleared, so view returns null afterwards.
        super.disposeAd()
        destroyMainThread(view)
        setAdView(null)
    }

    private class BannerListener(private val agent: AdColonyBannerAgent): AdColonyAdViewListener() {
        override fun onClicked(ad: AdColonyAdView?) {
            agent.onAdClicked()
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            // Not-filled callbacks for any other zone, or with a null zone, are ignored.
            if (agent.zone != zone?.zoneID) return
            // Called when an ad is not available because of insufficient demand for ads in this zone
            if (zone.zoneType != 1) {
                agent.onAdFailedToLoad("Ad Zone have not Banner format", AdError.CODE_CONFIGURATION_ERROR)
                return
            }
            if (!zone.isValid) {
                agent.onAdFailedToLoad("Ad Zone invalid", AdError.CODE_INTERNAL_ERROR)
                return
            }
            agent.onAdFailedToLoad("No Fill", AdError.CODE_NO_FILL)
        }

        override fun onRequestFilled(bannerView: AdColonyAdView?) {
            // A null view is reported as an internal error before the zone check, so it fails this
            // agent whatever zone the request was for.
            if (bannerView == null) {
                agent.onAdFailedToLoad("Loaded Null ad view", AdError.CODE_INTERNAL_ERROR)
                return
            }
            // A view from a different zone is ignored and not stored.
            if (agent.zone != bannerView.zoneId) return
            // The view may stay hidden if the system refuses to show it
            bannerView.visibility = View.VISIBLE
            // The view is forced visible and then read back. If it stayed visible, it is stored
            // and reported as loaded; otherwise it is destroyed and the load fails.
            if (bannerView.visibility == View.VISIBLE) {
                agent.setAdView(bannerView)
                agent.onAdLoaded()
            }
            else {
                agent.destroyMainThread(bannerView)
                agent.onAdFailedToLoad("Ad blocked by OS", AdError.CODE_INTERNAL_ERROR, 360.0f)
            }
        }
    }
}
