package com.cleversolutions.ads.mediation

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.content.AdContent
import com.cleversolutions.internal.content.FullscreenContent
import com.cleversolutions.internal.mediation.AgentListener
import com.cleversolutions.internal.mediation.MediationHost
import com.cleversolutions.internal.mediation.NetworkInfo
import com.cleversolutions.internal.services.AdsCore

/**
 * An ad of one network: the owner starts [requestAd] (through the load timer); the network answers
 * with [onAdLoaded] / [onAdFailedToLoad], which reach the [loadListener] on the library's thread.
 * While shown, [onAdShown], [onAdClicked], [onAdCompleted], [onAdClosed], [showFailed] and
 * [onAdRevenuePaid] reach the [contentListener].
 */
abstract class MediationAgent : MediationUnit(NetworkInfo()) {

    /**
     * Set by the owner before loading; load results reach no one while it is null.
     */
    internal var loadListener: AgentListener? = null

    /**
     * Set by tryShowFullscreenAd; show callbacks reach no one while it is null.
     */
    internal var contentListener: AdContent? = null

    private var loaded = false

    /** The agent waits for the network's paid event before reporting the impression. */
    var isWaitForPayments: Boolean = false

    open val isShowWithoutNetwork: Boolean
        get() = true

    override val isAdCached: Boolean
        get() = loaded

    val contextService: ContextService
        get() = AdsCore.contextService

    /**
     * Prefers the manager's context and falls back to the service's when the agent has no manager.
     */
    val context: Context
        get() = manager?.context ?: contextService.context

    val adSettings: AdsSettings
        get() = CAS.settings

    fun isDemo(): Boolean = AdsCore.testMode == true

    fun findActivity(): Activity = contextService.activity

    internal open fun initManager(manager: MediationHost, cpm: Double, info: MediationInfo) {
        this.manager = manager
        unitCpm = cpm
        networkInfo = info
    }

    /** Starts loading; runs on the library's thread. */
    abstract fun requestAd()

    /** Runs [onRequestMainThread] on the main thread; a throw fails the load. */
    fun requestMainThread() {
        // A throw in onRequestMainThread fails the load with code 0 and a 360 s wait (360000 ms)
        // before the agent may be requested again.
        CASHandler.main {
            try {
                onRequestMainThread()
            } catch (e: Throwable) {
                onAdFailedToLoad(e.toString(), 0, 360f)
            }
        }
    }

    open fun onRequestMainThread() {}

    open fun showAd() {
        showFailed("Not supported")
    }

    open fun disposeAd() {}

    fun safeDisposeAd() {
        // Cleared before disposeAd runs, so even a throwing dispose leaves the agent uncached.
        loaded = false
        // A loading agent goes back to idle so it can be requested again; other states are kept.
        if (statusCode == 2) statusCode = 0
        try {
            disposeAd()
        } catch (e: Throwable) {
            warning("Dispose ad failed: $e")
        }
    }

    override fun onRequestSuccess() {
        super.onRequestSuccess()
        loadListener?.onLoaded(this)
    }

    open fun onAdLoaded() {
        CASHandler.selft {
            // Set before onRequestSuccess, so the load listener already sees isAdCached true.
            loaded = true
            onRequestSuccess()
        }
    }

    /**
     * The agent is not requested again for [delaySeconds], [FAILED_LOAD_DELAY] millis when none
     * is given, so the waterfall moves on to the next unit.
     */
    @JvmOverloads
    fun onAdFailedToLoad(message: String?, code: Int, delaySeconds: Float = 0f) {
        CASHandler.selft {
            loaded = false
            // Seconds to millis: 2.5 gives 2500 ms; zero or negative falls back to 5000 ms.
            val delay = if (delaySeconds > 0f) (delaySeconds * 1000).toLong() else FAILED_LOAD_DELAY
            // Status and error are set before the listener hears of the failure.
            onRequestFailed(message ?: "", code, delay)
            loadListener?.onFailedToLoad(this)
        }
    }

    fun onAdFailedToLoad(code: Int) {
        onAdFailedToLoad(AdError(code).message, code)
    }

    internal fun tryShowFullscreenAd(content: FullscreenContent) {
        // Set before the post, so callbacks raised from showAd already find the content.
        contentListener = content
        CASHandler.main {
            try {
                // Without a cached ad the show fails as not ready and the network is not called.
                if (isAdCached) showAd()
                else showFailed(AdError(AdError.CODE_NOT_READY).message)
            } catch (e: Throwable) {
                showFailed(e.toString())
            }
        }
    }

    fun onAdShown() {
        // Show callbacks may come from any thread; they reach the content on the worker thread.
        CASHandler.selft { contentListener?.reportShown(this) }
    }

    fun onAdClicked() {
        CASHandler.selft { contentListener?.onClicked(this) }
    }

    fun onAdCompleted() {
        CASHandler.selft { contentListener?.setFinished() }
    }

    fun onAdClosed() {
        CASHandler.selft { contentListener?.onReady(this) }
    }

    fun showFailed(message: String) {
        CASHandler.selft { contentListener?.onFailed(this, message) }
    }

    /** [revenue] is the revenue of this impression (not per thousand). */
    fun onAdRevenuePaid(revenue: Double, precision: Int) {
        CASHandler.selft { contentListener?.reportImpression(this, revenue, precision) }
    }

    internal companion object {
        const val FAILED_LOAD_DELAY = 5_000L
    }
}
