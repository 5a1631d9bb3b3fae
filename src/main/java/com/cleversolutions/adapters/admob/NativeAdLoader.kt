/*
 * Loads one AdMob native ad and bridges its callbacks to a MediationAgent. loadAd builds an
 * AdLoader that uses this object as both the native-ad listener and the event listener.
 * onNativeAdLoaded stores the ad and posts this object to the main thread, where run reports the
 * load to the agent. createAdView then renders the stored ad into a CASNativeView wrapped in a
 * NativeAdView. The state field tells run which pending action to take: 2 reports a load, 1
 * destroys the ad and view, and each run resets it to 0.
 */
package com.cleversolutions.adapters.admob

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.nativead.CASNativeView
import com.cleversolutions.basement.CASHandler
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView

internal class NativeAdLoader constructor(private val agent: MediationAgent) : AdListener()
    , NativeAd.OnNativeAdLoadedListener
    , OnPaidEventListener
    , Runnable {
    private var nativeAd: NativeAd? = null
    private var adView: View? = null
    // Shared by the SDK callbacks and run; only the value set last before run executes is acted
    // on, because each setter overwrites it.
    private var state = 0

    fun loadAd(
        adUnit: String,
        request: AdRequest,
        options: NativeAdOptions
    ): NativeAdLoader {
        AdLoader.Builder(agent.context, adUnit).run {
            withNativeAdOptions(options)
            forNativeAd(this@NativeAdLoader)
            withAdListener(this@NativeAdLoader)
            build()
        }.loadAd(request)
        return this
    }

    // Called on main Thread
    fun createAdView(context: Context, size: AdSize): NativeAdView? {
        val ad = nativeAd ?: return null
        // Revenue listening starts only when a view is built, not at load time.
        ad.onPaidEventListener = this
        val view = CASNativeView(context)
        view.renderAd(NativeContent(ad), size)
        adView = view
        // Each asset view rendered by CASNativeView is registered on the NativeAdView so the SDK
        // can attribute clicks to it; the media view is cast because NativeAdView accepts only a
        // MediaView there.
        return NativeAdView(context).apply {
            layoutParams = ViewGroup.LayoutParams(view.layoutParams)
            view.headlineView?.let { headlineView = it }
            view.bodyView?.let { bodyView = it }
            view.mediaView?.let {
                mediaView = it as MediaView
            }
            view.callToActionView?.let { callToActionView = it }
            view.iconView?.let { iconView = it }
            view.advertiserView?.let { advertiserView = it }
            view.storeView?.let { storeView = it }
            view.priceView?.let { priceView = it }
            view.starRatingView?.let { starRatingView = it }
            setNativeAd(ad)
            addView(view, view.layoutParams)
        }
    }

    fun scheduleDestroy(): Unit {
        state = 1
        CASHandler.main(this)
    }

    fun getCreativeIdentifier(): String? {
        return nativeAd?.responseInfo?.responseId
    }

    override fun onAdClicked() {
        agent.onAdClicked()
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        reportLoadFailure(agent, error)
    }

    override fun onNativeAdLoaded(nativeAd: NativeAd) {
        this.nativeAd = nativeAd
        state = 2
        CASHandler.main(this)
    }

    override fun onPaidEvent(value: AdValue) {
        reportRevenue(agent, value)
    }

    // Runs on the main thread after being posted by scheduleDestroy or onNativeAdLoaded; a run
    // with state 0 does nothing.
    override fun run() {
        when (state) {
            1 -> {
                nativeAd?.destroy()
                nativeAd = null
                adView = null
            }
            2 -> {
                agent.onAdLoaded()
            }
        }
        state = 0
    }
}
