/*
 * Runs one attempt to present a fullscreen ad. show checks the activity, the manager, the
 * 10-second blocker and the pause state. It then tries a ready agent, a redirect to interstitial
 * for rewarded ads, and a last-page agent, and otherwise reports why nothing showed. The companion
 * holds the single displayed content; show sets current, and clearState resets it. onReady and
 * onFailed act only for that current instance. Results reach the callback through
 * CallbackDispatcher codes. releaseAgent detaches the agent and reloads the controller unless
 * loadingMode is 5.
 */
package com.cleversolutions.internal.content

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.text.format.DateUtils
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationLogger
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.AdErrorCodes
import com.cleversolutions.internal.lastpagead.LastPageAgent
import com.cleversolutions.internal.mediation.MediationRequest
import com.cleversolutions.internal.services.AdsCore
import java.util.concurrent.atomic.AtomicLong

internal class FullscreenContent(
    controller: MediationRequest,
    callback: AdCallback?
) : AdContent(controller, callback) {

    companion object {
        /**
         * Non-null means an ad is on screen. Agent callbacks for any other instance are ignored.
         */
        internal var current: FullscreenContent? = null
        /**
         * Pending launcher-restart check. It is cancelled by checkLauncherRestart and by
         * clearState.
         */
        private var showJob: CASJob? = null
        /**
         * Stamped only when an interstitial completes in onReady. It is shared across instances
         * for the interval check.
         */
        internal val lastShownTime = AtomicLong(0L)

        /**
         * The interval is in seconds, and a value below 1 disables the check. With interval 30 and
         * a last show at t, this passes only once the clock is strictly past t + 30000 ms.
         */
        val isIntervalPassed: Boolean
            get() {
                val interval = CAS.settings.interstitialInterval
                return interval < 1
                        || lastShownTime.get() + interval * DateUtils.SECOND_IN_MILLIS < System.currentTimeMillis()
            }

        val isShowing: Boolean
            get() = current != null

        /**
         * A fresh call first cancels any earlier pending check. It schedules one only when an ad
         * is current, the core is blocked, the intent has the launcher category and the activity
         * uses singleTask.
         */
        fun checkLauncherRestart(activity: Activity) {
            showJob?.cancel()
            showJob = null
            val ad = current ?: return
            if (!AdsCore.instance.hasBlockingState) return
            // A missing intent or missing categories exits through the elvis. Categories without
            // the launcher exit through the inner return.
            activity.intent?.categories?.run {
                if (!contains(Intent.CATEGORY_LAUNCHER)) return
            } ?: return
            if (AdErrorCodes.getActivityInfo(activity).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                // Check restart 2 seconds after the launcher was opened
                showJob = CASHandler.post(2_000L) { restartLauncher(ad) }
            }
        }

        /**
         * Acts only if the same content is still current after the delay. The agent is read before
         * clearState nulls it, so it can still be released.
         */
        private fun restartLauncher(ad: FullscreenContent) {
            if (ad == current) {
                showJob = null
                Log.e("CAS", "Restart launcher activity so impression failed")
                val agent = ad.agent
                ad.clearState()
                ad.reportError(AdError.CODE_INTERNAL_ERROR, null)
                ad.releaseAgent(agent)
            }
        }
    }

    internal val cleanupEvent: CASEvent<Runnable> = CASEvent()
    /**
     * Time of this instance's latest show attempt, which a later show compares for the 10-second
     * blocker.
     */
    private var lastShowTime = 0L
    private var agent: MediationAgent? = null

    /**
     * When the interval has not passed, the caller is notified through onShowFailed.
     */
    fun canShowAd(): Boolean {
        if (isIntervalPassed) {
            return true
        }
        reportError(AdError.CODE_INTERVAL_NOT_YET_PASSED, null)
        return false
    }

    /**
     * The activity is resolved in this order: the argument (saved as the controller context), the
     * saved controller context, then the context service.
     */
    fun show(activityIn: Activity?) {
        var activity = activityIn
        if (activity != null) {
            controller.context = activity
        } else {
            activity = controller.context as? Activity
                ?: AdsCore.instance.contextService.getActivityOrNull()
                        ?: run {
                            Log.e("CAS", "${controller.typeName} Activity to present ads are lost.")
                            reportError(AdError.CODE_INTERNAL_ERROR, "NoContext")
                            return
                        }
        }
        val manager = controller.manager
        if (manager == null || !manager.isInitialized || !manager.isEnabled(controller.adType)) {
            reportError(AdError.CODE_MANAGER_IS_DISABLED, null)
            return
        }

        val tryShowTime = System.currentTimeMillis()
        lastShowTime = tryShowTime
        current?.let { prevAd ->
            // Previous ad is busy or timeout of showing has not yet come
            if (prevAd.lastShowTime + 10_000L >= tryShowTime) { // Showing blocker 10 sec
                reportError(AdError.CODE_ALREADY_DISPLAYED, "Displayed:" + prevAd.agent?.network)
                return
            }
            Log.e("CAS", "Visible ads skipped after timeout: ${lastShowTime - prevAd.lastShowTime}")
            prevAd.reportError(AdError.CODE_INTERNAL_ERROR, null)
        }
        val adsCore = AdsCore.instance
        if (adsCore.hasBlockingState) {
            reportError(AdError.CODE_APP_IS_PAUSED, "AppPaused")
            return
        }
        // This content becomes current before tryShow, so the agent's callbacks pass the current
        // check.
        val adAgent = controller.pickAgent(false)
        if (adAgent != null) {
            current = this
            agent = adAgent
            reportEvent("TryShow", adAgent)
            adAgent.tryShowFullscreenAd(this)
            return
        }
        // A rewarded request with nothing ready is replayed as a new interstitial content on the
        // same callback, when settings allow it and interstitials are enabled.
        if (controller.adType == AdType.Rewarded
            && CAS.settings.allowInterstitialAdsWhenVideoCostAreLower
            && manager.isEnabled(AdType.Interstitial)
        ) {
            if (adsCore.isDebugMode) {
                MediationLogger.log(controller.typeName, ' ', "Ad not ready. But impression redirected to Interstitial Ad", Log.DEBUG, "CAS")
            }
            FullscreenContent(manager.interstitialMediation, callback).show(activity)
            return
        }

        val waterfall = controller.waterfallManager
        val bidding = controller.biddingManager
        val lastPage = manager.lastPageAdContent
        if (lastPage != null) {
            val lastPageAgent = LastPageAgent(lastPage, waterfall)
            current = this
            agent = lastPageAgent
            reportEvent("TryShow", lastPageAgent)
            lastPageAgent.tryShowFullscreenAd(this)
            return
        }

        // With nothing to show: no units gives a configuration error. An exhausted waterfall with
        // idle bidding gives no-connection or no-fill. Anything else is still loading.
        clearState()
        if (waterfall.getUnits().isEmpty() && bidding.units.isEmpty()) {
            reportError(AdError.CODE_CONFIGURATION_ERROR, "NoConfig")
        } else if (waterfall.isExhausted() && bidding.isIdle()) {
            // Failed to load new one and none ready to show
            if (!adsCore.networkStateManager.isConnected) {
                reportError(AdError.CODE_NO_CONNECTION, "NoNet")
            } else {
                reportError(AdError.CODE_NOT_READY, "NoFill")
            }
        } else {
            // Loading new ads no one ready to show
            reportError(AdError.CODE_NOT_READY, "Loading")
        }
        // Called with null so that the controller still reloads unless loadingMode is 5.
        releaseAgent(null)
    }

    /**
     * Interstitials stamp lastShownTime for the interval. onComplete goes out for every
     * interstitial, or when isFinished is set. onClosed always follows before the agent is
     * released.
     */
    override fun onReady(agent: MediationAgent) {
        if (this != current) return
        AdsCore.instance.trigger?.startCooldown()
        if (controller.adType == AdType.Interstitial) {
            lastShownTime.set(System.currentTimeMillis())
        }
        clearState()
        reportImpressionOnce(agent)
        if (isFinished || controller.adType == AdType.Interstitial) {
            agent.log("Completed")
            // 1: onComplete
            CallbackDispatcher(callback).dispatch(1, Unit)
        }
        agent.log("Closed")
        reportEvent("Closed", agent)
        // 2: onClosed
        CallbackDispatcher(callback).dispatch(2, Unit)
        releaseAgent(agent)
    }

    override fun onFailed(agent: MediationAgent, error: String) {
        // The base handling runs before the current check, so non-current instances get it too.
        super.onFailed(agent, error)
        if (this != current) return
        agent.warning("Show failed: $error")
        agent.setErrorDelay(error, -1L)
        // A last-page failure ends with an internal error. A failure from another agent sends no
        // error here; it retries with a new content and a null activity, so the saved controller
        // context is used.
        if (agent is LastPageAgent) {
            // Last page failed to show
            clearState()
            reportError(AdError.CODE_INTERNAL_ERROR, null)
            releaseAgent(agent)
        } else {
            clearState()
            if (error.isNotEmpty()) {
                reportEvent("Fail:$error", agent)
            }
            releaseAgent(agent)
            FullscreenContent(controller, callback).show(null)
        }
    }

    /**
     * onShowFailed is always dispatched with the message for the code. The debug log is skipped
     * for code 0.
     */
    private fun reportError(code: Int, info: String?) {
        val message = AdErrorCodes.messageOf(code)
        if (code != 0) {
            if (AdsCore.instance.isDebugMode) {
                MediationLogger.log(controller.typeName, ' ', "Show Failed: $message", Log.DEBUG, "CAS")
            }
        }
        // 3: onShowFailed
        CallbackDispatcher(callback).dispatch(3, message)
        // Only failures with a reason are recorded by the analytics tracker.
        if (info != null) {
            AdsCore.instance.analyticsTracker.logShowSkipped(controller.adType.name, info)
        }
    }

    /**
     * Clearing contentListener stops later events from this agent reaching this content. It also
     * runs when agent is null.
     */
    private fun releaseAgent(agent: MediationAgent?) {
        agent?.run {
            contentListener = null
            safeDisposeAd()
            manager?.unregisterAgent(this)
        }
        if (CAS.settings.loadingMode != 5) {
            controller.resetState()
            controller.load()
        }
    }

    /**
     * Resets the shared current state and any pending restart job. In loadingMode 5 the controller
     * is told the load failed, since releaseAgent does not reload it in that mode.
     */
    private fun clearState() {
        current = null
        agent = null
        showJob?.cancel()
        showJob = null
        AdErrorCodes.clearEvent(cleanupEvent)
        if (CAS.settings.loadingMode == 5) {
            controller.onLoadFailed()
        }
    }
}
