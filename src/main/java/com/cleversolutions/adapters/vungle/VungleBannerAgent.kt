/*
 * Loads and shows a Vungle banner for one placement within the mediation banner lifecycle, with or
 * without a bidding markup. requestAd moves to the main thread, which calls Banners.loadBanner.
 * The SDK then calls onAdLoad, which gets the VungleBanner, wraps it in an empty FrameLayout and
 * reports onAdLoaded. The banner itself is attached and rendered only later, in resume.
 * VungleBannerRegistry holds one weak reference per placement, so a second agent for the same
 * placement is refused with code 8 until the registered one has completed its impression.
 */
package com.cleversolutions.adapters.vungle

import android.view.ViewGroup
import android.widget.FrameLayout

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.vungle.warren.AdConfig
import com.vungle.warren.BannerAdConfig
import com.vungle.warren.Banners
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.VungleBanner
import com.vungle.warren.error.VungleException

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

@Suppress("DEPRECATION")
internal class VungleBannerAgent(
    private val placementId: String,
    private val markup: String?
) : MediationBannerAgent(), LoadAdCallback, PlayAdCallback {

    private var bannerAd: VungleBanner? = null

    private var bannerView: FrameLayout? = null
    /**
     * True from the moment onAdLoad asks for a VungleBanner until resume renders it; onError
     * clears it, which both tells onAdLoad that getBanner failed and keeps resume from rendering.
     */
    private var renderPending = false
    /**
     * Set by impressionComplete and reset on each successful load; other agents for the same
     * placement read it through the registry to decide whether this banner may be replaced.
     */
    private val impressionCompleted = AtomicBoolean(false)

    override var view: FrameLayout?
        get() = bannerView
        set(value) {
            bannerView = value
        }

    private fun buildAdConfig(): BannerAdConfig {
        @Suppress("KotlinConstantConditions")
        val vungleSize = when (sizeId) {
            1 -> AdConfig.AdSize.BANNER_LEADERBOARD
            2 -> AdConfig.AdSize.VUNGLE_MREC
            else -> AdConfig.AdSize.BANNER
        }
        return BannerAdConfig(vungleSize)
    }

    /**
     * Starts as the placement id and is replaced whenever creativeId reports a value.
     */
    override var creativeIdentifier: String? = placementId

    override fun creativeId(creativeId: String?) {
        creativeIdentifier = creativeId
    }

    override val versionInfo = "6.12.1"

    override fun impressionComplete() {
        impressionCompleted.set(true)
    }

    override val isAdCached: Boolean
        get() = super.isAdCached && bannerAd != null

    override fun onAdLoad(placement: String?) {
        // Load callbacks for any other placement are only logged and otherwise ignored.
        if (placement != placementId) {
            warning("Loaded wrong Ad format placement: $placement")
            return
        }
        // checking banner on presenting
        VungleBannerRegistry.banners[placementId]?.get()?.let { banner ->
            // Check should report impression for current instance
            if (!banner.impressionCompleted.get()) {
                // A registered agent for this placement whose impression is not complete is still
                // in use, so this load fails with code 8, which reportLoadError turns into
                // "Instance already presenting or loading".
                VungleBannerRegistry
                    .reportLoadError(this, VungleException(8))
                return
            } else {
                // Once the earlier banner's impression is complete, its VungleBanner is destroyed
                // and the registry slot is emptied so this agent can take it over.
                val currentBanner = banner.bannerAd
                if (currentBanner != null) {
                    currentBanner.destroyAd()
                } else {
                    warning("Banner is presented but instance is null")
                }
                VungleBannerRegistry.banners.put(placementId, null)
            }
        }

        // Rendering Ad View
        renderPending = true
        // onError can be reached from the SDK or from the catch below; either way it clears
        // renderPending, and the check after the try then ends the load without reporting success.
        var result: VungleBanner? = null
        try {
            result = Banners.getBanner(placementId, markup, buildAdConfig(), this)
        } catch (error: VungleException) {
            onError(placementId, error)
        } catch (th: Throwable) {
            // Exceptions that are not VungleException skip reportLoadError and are reported as
            // internal errors carrying the exception text.
            renderPending = false
            onAdFailedToLoad(th.toString(), AdError.CODE_INTERNAL_ERROR)
        }
        // checking state after getting result
        if (result == null || !renderPending) {
            return
        }
        bannerAd = result

        // With lifecycle handling switched off, showing is driven by resume and destruction by
        // onDestroyMainThread.
        result.disableLifeCycleManagement(true)

        // Makes this agent the placement's owner; the weak reference does not keep a disposed
        // agent alive.
        VungleBannerRegistry.banners[placementId] = WeakReference(this)

        impressionCompleted.set(false)

        // The container stays empty until resume adds the banner, which lets onAdLoaded be
        // reported before any rendering.
        val layout = FrameLayout(context)
        layout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        view = layout
        onAdLoaded()
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        val current = VungleBannerRegistry.banners[placementId]?.get()
        // Another agent still waiting for its impression on this placement blocks the request with
        // code 8 before any SDK load starts.
        if (current != null && !current.impressionCompleted.get()) {
            VungleBannerRegistry
                .reportLoadError(this, VungleException(8))
            return
        }
        Banners.loadBanner(placementId, markup, buildAdConfig(), this)
    }

    override fun resume() {
        super.resume()
        val current = bannerAd ?: return
        // Rendering happens once per load because renderPending is cleared afterwards; view is
        // non-null here because onAdLoad sets it on the same path that sets bannerAd and
        // renderPending.
        if (!renderPending) {
            return
        }
        val layout = view!!
        current.setAdVisibility(true)
        layout.addView(current)
        current.renderAd()
        renderPending = false
    }

    override fun onDestroyMainThread(target: Any) {
        val current = VungleBannerRegistry.banners[placementId]
        // Only the registered owner destroys the banner and frees the slot, so disposing a
        // replaced agent leaves the current owner's entry alone.
        if (current?.get() == this) {
            VungleBannerRegistry.banners[placementId] = null
            if (target is VungleBanner) {
                target.destroyAd()
            }
        }
        this.view?.removeAllViews()
        view = null
    }

    override fun onAdViewed(placementId: String?) {
    }

    override fun onAdStart(placementId: String?) {
    }

    override fun onAdEnd(placementId: String?) {
    }

    override fun onAdEnd(placementId: String?, wasSuccessfulView: Boolean, wasCallToActionClicked: Boolean) {
    }

    override fun onAdClick(placementId: String?) {
        // Clicks for other placements are ignored.
        if (placementId != this.placementId) return
        onAdClicked()
    }

    override fun onAdRewarded(placementId: String?) {
    }

    override fun onAdLeftApplication(placementId: String?) {
    }

    override fun onError(placementId: String?, error: VungleException?) {
        if (placementId != this.placementId) return
        // Besides SDK callbacks, this is also called synchronously from the catch block in
        // onAdLoad.
        renderPending = false
        VungleBannerRegistry.reportLoadError(this, error)
    }

    override fun disposeAd() {
        super.disposeAd()
        // bannerAd is passed as the target so that onDestroyMainThread can destroy it; the field
        // is cleared right away, so isAdCached turns false.
        destroyMainThread(bannerAd)
        bannerAd = null
    }
}
