package com.cleversolutions.internal.services

import android.app.Activity
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.internal.WeakDelegate
import com.cleversolutions.internal.content.FullscreenContent
import com.cleversolutions.internal.impl.MediationManagerImpl
import java.lang.ref.WeakReference

/**
 * This class manage "Return to App" cycle for impressions.
 *
 * Can skip next resume, or cooldown for exclude yours resumes.
 */
internal class ReturnAdTrigger(
    manager: MediationManagerImpl,
    private val callback: AdCallback
) {

    /**
     * Held weakly so the trigger does not keep the manager alive.
     */
    val manager: MediationManagerImpl? by WeakDelegate(WeakReference(manager))

    private var skipNext = false
    private var cooldownEnd = 0L

    /**
     * Start cooldown before next show return ad
     */
    fun startCooldown() {
        // Return ads are suppressed for 10 seconds after this call.
        cooldownEnd = System.currentTimeMillis() + 10000
    }

    /**
     * Skip next show "Return to App" Interstitial ad.
     */
    fun skipNextReturn() {
        skipNext = true
        if (AdsCore.instance.isDebugMode) {
            Log.d("CAS", "The next 'Return to App' ad will be skipped")
        }
    }

    fun tryShowInterstitial(activity: Activity) {
        // The skip is one-shot: it consumes one return and is cleared.
        if (skipNext) {
            skipNext = false
            return
        }

        val mediation = manager
        if (mediation == null) {
            // Manager was released, drop this trigger
            AdsCore.instance.setReturnAdTrigger(null)
            return
        }
        if (FullscreenContent.isShowing) return

        val currentMillis = System.currentTimeMillis()
        if (currentMillis < cooldownEnd) {
            return
        }
        // At least 60 seconds must pass since the last fullscreen ad was shown.
        if (currentMillis < FullscreenContent.lastShownTime.get() + 60000) {
            return
        }

        if (AdsCore.instance.isDebugMode) {
            Log.d("CAS", "Trigger Interstitial Ad by 'Return to App'")
        }

        mediation.showInterstitial(activity, callback)
    }
}
