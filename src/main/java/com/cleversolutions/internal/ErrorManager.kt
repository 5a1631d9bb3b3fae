/*
 * Answers every MediationManager call for the id it was given without any ad activity. Readiness,
 * enabled and visibility checks return false, and the last-page content is always null. Load,
 * enable and app-return calls do nothing. Both show calls fail at once with the manager-disabled
 * error message.
 */
package com.cleversolutions.internal

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.basement.CASEvent

/**
 * Stand-in manager returned when no real one can be built (empty id, not the main process):
 * nothing loads, a show fails at once.
 */
internal class ErrorManager(private val casId: String) : MediationManager {
    /**
     * Kept so callers can still subscribe listeners, though nothing in this class ever fires these
     * events.
     */
    private val loadEvent = CASEvent<AdLoadCallback>()
    private val statusEvent = CASEvent<AdStatusListener>()

    override fun getManagerID() = casId
    override fun isDemoAdMode() = false
    override fun getOnAdLoadEvent() = loadEvent
    override fun getOnStatusChanged() = statusEvent
    override fun setEnabled(type: AdType, enabled: Boolean) {}
    override fun isEnabled(type: AdType) = false
    override fun isInterstitialReady() = false
    override fun loadInterstitial() {}
    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        // The failure reaches the callback synchronously, before showInterstitial returns. A null
        // callback means nobody hears it.
        callback?.onShowFailed(AdError(AdError.CODE_MANAGER_IS_DISABLED).message)
    }
    override fun isRewardedAdReady() = false
    override fun loadRewardedAd() {}
    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        callback?.onShowFailed(AdError(AdError.CODE_MANAGER_IS_DISABLED).message)
    }
    override fun skipNextAppReturnAds() {}
    override fun enableAppReturnAds(callback: AdCallback) {}
    override fun disableAppReturnAds() {}
    override fun isFullscreenAdVisible() = false
    /**
     * The setter below discards its value, so this getter stays null.
     */
    override fun getLastPageAdContent(): LastPageAdContent? = null
    override fun setLastPageAdContent(content: LastPageAdContent?) {}
}
