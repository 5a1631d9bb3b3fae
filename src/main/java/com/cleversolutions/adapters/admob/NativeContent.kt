/*
 * Copies a loaded AdMob NativeAd's text, icon, rating, store and media details into the mediation
 * native content model at construction. It keeps the ad so that it can build a MediaView and
 * destroy the ad later.
 */
package com.cleversolutions.adapters.admob

import android.content.Context
import android.view.View
import com.cleversolutions.ads.mediation.MediationNativeAdContent
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd

class NativeContent(private val nativeAd: NativeAd) : MediationNativeAdContent() {

    init {
        headline = nativeAd.headline
        body = nativeAd.body
        callToAction = nativeAd.callToAction
        val icon = nativeAd.icon
        setIcon(icon?.drawable)
        setIconUri(icon?.uri)
        starRating = nativeAd.starRating
        advertiser = nativeAd.advertiser
        store = nativeAd.store
        price = nativeAd.price
        // Media fields stay unset when the ad has no media content, and createMediaContentView
        // then returns null.
        nativeAd.mediaContent?.run {
            mediaContentAspectRatio = aspectRatio
            setHasVideoContent(hasVideoContent())
            setMediaImage(mainImage)
        }
    }

    override fun createMediaContentView(context: Context): View? {
        return nativeAd.mediaContent?.run {
            MediaView(context).apply { mediaContent = this@run }
        }
    }

    override fun destroy() {
        nativeAd.destroy()
    }
}
