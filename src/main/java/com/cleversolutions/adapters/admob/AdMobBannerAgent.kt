/*
 * Shows AdMob banners through the CAS banner agent base. requestAd creates the view if none exists
 * and decides whether the banner is refreshable, then calls requestMainThread. onRequestMainThread
 * makes the view visible, sets its size and unit id, wires load, click and paid listeners, and
 * loads through loadAdRequest. createAdView and loadAdRequest are open so subclasses can change
 * the view type or the load call. pause, resume and disposeAd forward to the view, and destruction
 * goes through destroyMainThread.
 */
package com.cleversolutions.adapters.admob

import android.content.Context
import android.graphics.Color
import android.view.View
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize as AdMobSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener

internal open class AdMobBannerAgent(
    private val adUnit: String,
    private val requestBuilder: AdRequest.Builder,
    private val ownRefresh: Boolean
) : MediationBannerAgent(ownRefresh), OnPaidEventListener {

    init {
        // Set at construction; paid values arrive through onPaidEvent and go to reportRevenue.
        isWaitForPayments = true
    }

    override var view: BaseAdView? = null

    final override val versionInfo: String
        get() = "22.1.0"

    final override val creativeIdentifier: String?
        get() = view?.responseInfo?.responseId

    protected open fun createAdView(context: Context): BaseAdView {
        return AdView(context)
    }

    /**
     * Adaptive and inline flags take precedence over sizeId. Adaptive uses the current orientation
     * and the width, and inline uses both width and height. sizeId 1 and 2 pick fixed sizes, and
     * any other value falls back to the standard banner.
     */
    private fun resolveAdSize(size: AdSize): AdMobSize {
        return when {
            size.isAdaptive -> AdMobSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                contextService.context,
                size.width
            )
            size.isInline -> AdMobSize.getInlineAdaptiveBannerAdSize(size.width, size.height)
            sizeId == 1 -> AdMobSize.LEADERBOARD
            sizeId == 2 -> AdMobSize.MEDIUM_RECTANGLE
            else -> AdMobSize.BANNER
        }
    }

    final override fun requestAd() {
        // The view is reused across requests and is rebuilt only after disposeAd has cleared it.
        if (view == null) view = createAdView(contextService.context)
        if (!ownRefresh) {
            // Without own refresh, refresh only for intervals shorter than 30
            refreshable = adSettings.bannerRefreshInterval < 30
        }
        requestMainThread()
    }

    final override fun onRequestMainThread() {
        // Assumes requestAd has created the view; view!! throws if the view has been cleared since
        // then.
        view!!.apply {
            visibility = View.VISIBLE
            // if visibility have been changed -> this mean app blocked banner
            if (visibility == View.VISIBLE) {
                setBackgroundColor(Color.TRANSPARENT)
            } else {
                throw Error("Ad blocked by OS")
            }
            // Uses the agent's own size, not the view's.
            setAdSize(resolveAdSize(this@AdMobBannerAgent.size))
            adUnitId = adUnit
            adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    reportLoadFailure(this@AdMobBannerAgent, adError)
                }

                override fun onAdLoaded() {
                    this@AdMobBannerAgent.onAdLoaded()
                }

                override fun onAdClicked() {
                    this@AdMobBannerAgent.onAdClicked()
                }
            }
            onPaidEventListener = this@AdMobBannerAgent
            loadAdRequest(requestBuilder)
        }
    }

    protected open fun loadAdRequest(request: AdRequest.Builder) {
        view!!.loadAd(request.build())
    }

    override fun onPaidEvent(adValue: AdValue) {
        reportRevenue(this, adValue)
    }

    final override fun pause() {
        // The view is paused before the base pause and resumed after the base resume, so the two
        // calls run in mirror order.
        view?.pause()
        super.pause()
    }

    final override fun resume() {
        super.resume()
        view?.resume()
    }

    final override fun disposeAd() {
        super.disposeAd()
        // The view is handed to destroyMainThread and the reference is cleared, so the next
        // requestAd builds a new view.
        destroyMainThread(view)
        view = null
    }

    final override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        // Only AdView instances are destroyed here; any other BaseAdView from createAdView gets
        // only the base handling.
        if (target is AdView) {
            target.destroy()
        }
    }
}
