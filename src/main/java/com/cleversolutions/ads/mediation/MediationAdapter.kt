package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.services.AdsCore
import kotlin.reflect.KClass

/**
 * The bridge to one ad network's SDK, registered under [net]. [initialize] runs [initMain] once on
 * the main thread; the adapter answers with [onInitialized] (or [onInitializeDelayed]) and every
 * listener waiting then hears [MediationInitListener.onMediationInitialized].
 *
 * state: 0 initialized, 1 not initialized, 2 initializing, 3 initialization failed,
 * 4 SDK missing or invalid, 5 disabled.
 */
abstract class MediationAdapter(val net: String) {

    /**
     * Starts at 1, not initialized.
     */
    var state: Int = 1
        internal set

    var errorMessage: String? = null
        private set

    val isInitialized: Boolean
        get() = state == 0

    private val initListeners = ArrayList<MediationInitListener>()

    /**
     * The network's entry of the loaded settings (app-level ids in its settings JSON), handed on
     * by AdapterRegistry.prepareAdapters before initialization; null until then.
     */
    var networkInfo: MediationInfo? = null

    abstract val adapterVersion: String

    open val requiredVersion: String
        get() = ""

    /** A class of the network's SDK; reading it fails when the SDK is not in the build. */
    open val networkClass: KClass<out Any>
        get() = this::class

    val settings: AdsSettings
        get() = CAS.settings

    val contextService: ContextService
        get() = AdsCore.contextService

    fun isDemoAdMode(): Boolean = AdsCore.testMode == true

    open fun getVersionAndVerify(): String = adapterVersion

    open fun onDebugModeChanged(debug: Boolean) {}

    open fun onMuteAdSoundsChanged(muted: Boolean) {}

    /** Initializes the SDK on the main thread and then calls [onInitialized]. */
    open fun initMain() {
        // The default for SDKs with nothing to start: it succeeds at once.
        onInitialized(true, "")
    }

    /** Checks that the SDK is in the build before the first initialization. */
    fun validateBeforeInit() {
        try {
            // Read only so that it fails when the SDK is absent; the value is unused.
            networkClass.java
            getVersionAndVerify()
        } catch (e: Throwable) {
            // With state 4, later initialize calls answer at once without running initMain.
            state = 4
            errorMessage = "SDK not found: $e"
        }
    }

    fun initialize(listener: MediationInitListener) {
        // Under the lock, each listener is added once, and only the call that moves the state from
        // 1 to 2 starts initMain.
        val start = synchronized(initListeners) {
            if (state == 1 || state == 2) {
                if (!initListeners.contains(listener)) initListeners.add(listener)
                // Initialization is already running, so the listener waits for onInitialized.
                if (state == 2) return
                state = 2
                true
            } else false
        }
        if (!start) {
            // A settled state (0, 3, 4 or 5) answers the listener right away, still posted.
            CASHandler.post { listener.onMediationInitialized(this) }
            return
        }
        CASHandler.main {
            try {
                initMain()
            } catch (e: Throwable) {
                // A throw from initMain ends initialization as a failure carrying its text.
                onInitialized(false, e.toString())
            }
        }
    }

    /** Ends initialization; the waiting listeners are called on the library's thread. */
    fun onInitialized(success: Boolean, error: String) {
        val listeners = synchronized(initListeners) {
            // The state and the listener copy change under the same lock. A listener added
            // meanwhile is either copied here or sees the final state and is answered directly.
            state = if (success) 0 else 3
            errorMessage = if (success) null else error
            // Copied and cleared so listeners run outside the lock and each is called once.
            ArrayList(initListeners).also { initListeners.clear() }
        }
        CASHandler.post {
            for (listener in listeners) listener.onMediationInitialized(this)
        }
    }

    /** For SDKs that report no result: initialization ends as a success after the current work. */
    fun onInitializeDelayed() {
        CASHandler.post { onInitialized(true, "") }
    }

    /**
     * Formats are unsupported unless overridden, and callers get the exception.
     */
    open fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        throw UnsupportedOperationException("$net does not support banner $size")
    }

    open fun initInterstitial(info: MediationInfo): MediationAgent {
        throw UnsupportedOperationException("$net does not support interstitial")
    }

    open fun initRewarded(info: MediationInfo): MediationAgent {
        throw UnsupportedOperationException("$net does not support rewarded")
    }

    /**
     * Null means the network has no bidder for this type.
     */
    open fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? = null

    /**
     * Null means the network has no app-open ad.
     */
    open fun initAppOpenAd(unitId: String, owner: CASAppOpen): AppOpenAdAdapter? = null
}
