/*
 * Loads and shows an AdMob app open ad for CAS. loadAd keeps the caller's callback until AdMob
 * reports a result, then stores the loaded ad and its response id, notifies the callback and drops
 * it. show takes the stored ad exactly once and clears it, so isAdAvailable and isAdCached report
 * false until the next successful load. When the show callback is an AdPaidCallback, paid events
 * set cpm from the reported micros and lower priceAccuracy from 2 to 1.
 */
package com.cleversolutions.adapters.admob

import android.app.Activity
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.mediation.AppOpenAdAdapter
import com.cleversolutions.ads.mediation.MediationUnit
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.appopen.AppOpenAd

internal class AdMobAppOpenUnit(
    private val adUnit: String,
    private val requestBuilder: AdRequest.Builder
) : MediationUnit("AdMob"), AppOpenAdAdapter {
    init {
        // priceAccuracy starts at 2 and changes to 1 only when a paid event arrives during show.
        priceAccuracy = 2
    }

    override val adType: AdType
        get() = AdType.None

    override var cpm: Double = 0.0

    override var creativeIdentifier: String? = null

    override val versionInfo: String
        get() = "22.1.0"

    override fun isAdAvailable(): Boolean = appOpenAd != null

    override val isAdCached: Boolean get() = appOpenAd != null

    private var loadCallback: LoadAdCallback? = null
    private var appOpenAd: AppOpenAd? = null

    override fun loadAd(context: Context, landscape: Boolean, callback: LoadAdCallback?) {
        // Only the latest callback is kept, so whichever load result arrives first notifies it and
        // clears it, and a later result finds null.
        loadCallback = callback

        AppOpenAd.load(
            context,
            adUnit,
            requestBuilder.build(),
            if (landscape) AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE
            else AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    appOpenAd = ad
                    creativeIdentifier = ad.responseInfo.responseId
                    // An exception thrown by the caller's callback is logged rather than passed
                    // into the AdMob callback, and the callback is cleared either way.
                    try {
                        loadCallback?.onAdLoaded()
                    } catch (e: Throwable) {
                        Log.e("CAS", "App Open Ad exception on loaded", e)
                    }
                    loadCallback = null
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    // A failed load drops any earlier ad, so availability turns false; the AdMob
                    // error code is wrapped in a CAS AdError.
                    appOpenAd = null
                    try {
                        loadCallback?.onAdFailedToLoad(AdError(error.code))
                    } catch (e: Throwable) {
                        Log.e("CAS", "App Open Ad exception on loaded", e)
                    }
                    loadCallback = null
                }
            }
        )
    }

    override fun show(activity: Activity, callback: AdCallback?, immersiveModeEnabled: Boolean) {
        val openAd = appOpenAd
        if (openAd == null) {
            callback?.onShowFailed(AdError(AdError.CODE_NOT_READY).message)
            return
        }
        // The ad is cleared before showing, so it can never be shown twice and a new loadAd is
        // needed afterwards.
        appOpenAd = null
        // Without a callback the ad is still shown, but no content or paid listeners are attached.
        if (callback != null) {
            openAd.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdShowedFullScreenContent() {
                    callback.onShown(this@AdMobAppOpenUnit)
                }

                override fun onAdDismissedFullScreenContent() {
                    callback.onClosed()
                }

                override fun onAdFailedToShowFullScreenContent(adError: com.google.android.gms.ads.AdError) {
                    callback.onShowFailed(adError.message)
                }
            }
            if (callback is AdPaidCallback) {
                openAd.onPaidEventListener = OnPaidEventListener { adValue ->
                    cpm = adValue.valueMicros / 1000.0
                    priceAccuracy = 1
                    callback.onAdRevenuePaid(this)
                }
            }
        }
        // Immersive mode is applied on each show, just before show is called.
        openAd.setImmersiveMode(immersiveModeEnabled)
        openAd.show(activity)
    }
}
