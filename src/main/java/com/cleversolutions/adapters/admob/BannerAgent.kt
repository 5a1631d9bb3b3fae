/*
 * Serves AdMob native ads as banner content. requestAd moves to the main thread, and
 * onRequestMainThread starts a NativeAdLoader. The loader calls back into onAdLoaded, which builds
 * the NativeAdView that view returns. disposeAd hands the loader a destroy to run on the main
 * thread and clears the view.
 */
package com.cleversolutions.adapters.admob

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView

class BannerAgent(
    private val adUnit: String,
    private val request: AdRequest.Builder
) : MediationBannerAgent() {

    private var nativeLoader: NativeAdLoader? = null
    private var nativeView: NativeAdView? = null

    init {
        isWaitForPayments = true
    }

    override val view: NativeAdView? get() {
        return nativeView
    }

    fun setView(view: NativeAdView?) {
        nativeView = view
    }

    final override fun disposeAd() {
        super.disposeAd()
        // Destruction runs later on the main thread through the loader; the reference is dropped
        // now, so a later onAdLoaded finds no loader and reports a failure.
        nativeLoader?.scheduleDestroy()
        nativeLoader = null
        setView(null)
    }

    final override val creativeIdentifier: String? get() {
        return nativeLoader?.getCreativeIdentifier()
    }

    final override val versionInfo: String get() {
        return "22.1.0"
    }

    /**
     * The view is built before success is reported; if the loader holds no native ad, createAdView
     * returns null and the load is reported as failed instead.
     */
    final override fun onAdLoaded() {
        setView(nativeLoader?.createAdView(context, size))
        if (view == null) {
            onAdFailedToLoad("Ad not found", AdError.CODE_INTERNAL_ERROR)
        } else {
            super.onAdLoaded()
        }
    }

    final override fun onRequestMainThread() {
        val videoOptions = VideoOptions.Builder().setStartMuted(true)
        val optionsBuilder = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions.build())
            .setAdChoicesPlacement(1)
            .setRequestMultipleImages(sizeId == 2)
        nativeLoader = NativeAdLoader(this).loadAd(adUnit, request.build(), optionsBuilder.build())
    }

    final override fun requestAd() {
        requestMainThread()
    }
}
