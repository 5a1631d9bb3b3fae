package com.cleversolutions.ads

import android.app.Activity
import android.content.Context
import com.cleversolutions.internal.impl.AppOpenAdImpl

/**
 * App-open ad. Get one with [create] for a manager or a manager id.
 */
abstract class CASAppOpen {
    abstract val managerId: String
    abstract var contentCallback: AdCallback?

    abstract fun isAdAvailable(): Boolean

    /** Loads an ad; [isLandscape] asks for a landscape one. */
    abstract fun loadAd(context: Context, isLandscape: Boolean, listener: LoadAdCallback?)

    abstract fun setImmersiveMode(isImmersiveMode: Boolean)

    abstract fun show(activity: Activity)

    companion object {
        @JvmStatic
        fun create(managerId: String): CASAppOpen = AppOpenAdImpl(managerId)

        @JvmStatic
        fun create(manager: MediationManager): CASAppOpen = AppOpenAdImpl(manager)
    }
}
