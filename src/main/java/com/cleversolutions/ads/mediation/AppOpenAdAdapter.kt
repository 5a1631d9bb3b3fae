package com.cleversolutions.ads.mediation

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.LoadAdCallback

/**
 * A network's app-open ad, loaded and shown for a CASAppOpen.
 */
interface AppOpenAdAdapter {
    fun isAdAvailable(): Boolean

    /**
     * landscape asks for a landscape ad. The callback may be null.
     */
    fun loadAd(context: Context, landscape: Boolean, callback: LoadAdCallback?)

    fun show(activity: Activity, callback: AdCallback?, immersiveModeEnabled: Boolean)
}
