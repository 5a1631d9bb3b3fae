/*
 * Holds the ad SDK's process-wide state in one object: the context service, network state manager,
 * privacy and consent helpers, impression counters and a registry of managers. Setup runs through
 * initContext, then applyBuilder, which restores saved counters and privacy values, picks a
 * network state manager and starts adapters, then applyManager, which spreads a manager's remote
 * settings to the helpers. An action is queued while an activity pause or a required consent
 * blocks it, attached to the current fullscreen content's cleanup event while the network manager
 * is busy, or otherwise posted; flushPendingActions runs the queue once nothing blocks.
 */
package com.cleversolutions.internal.services

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.ErrorMessages
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.consent.ConsentFlowDialog
import com.cleversolutions.internal.content.FullscreenContent
import com.cleversolutions.internal.impl.AdsSettingsImpl
import com.cleversolutions.internal.impl.ManagerBuilderImpl
import com.cleversolutions.internal.impl.MediationManagerImpl
import com.cleversolutions.internal.runAll
import com.squareup.picasso.Picasso
import okhttp3.OkHttpClient
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToLong

/** The core under the name other files use for it. */
internal typealias Session = AdsCore

@SuppressLint("StaticFieldLeak")
internal object AdsCore {

    val instance: AdsCore get() = this

    private const val KEY_IMPRESSION_REVENUE = "prefs_impression_revenue"
    private const val KEY_IMPRESSION_DEPTH = "prefs_impression_depth"

    var returnAdTrigger: ReturnAdTrigger? = null
        private set
    var isInitialized: Boolean = false
        private set
    var isDebugMode = false
        private set
    var testMode: Boolean? = null
        private set
    var isTestDeviceMatched = false
        private set
    var impressionDepth = 0
        private set
    /**
     * Sum of impression revenue multiplied by 1,000,000 and rounded, so a revenue of 0.0025 adds
     * 2500.
     */
    var impressionRevenue = 0L
        private set

    /**
     * Stays 0 until a manager's settings carry a positive limit; zero or negative limits never
     * overwrite it.
     */
    private var revenueLimit = 0
    private var picasso: Picasso? = null
    /**
     * Starts with no application or activity; initContext and setContextService read a null
     * contextOrNull as "no context yet".
     */
    var contextService: ContextService =
        ActivityContext(null, null)
        private set
    /**
     * Starts without a context; applyBuilder replaces it only while its handler is null.
     */
    var networkStateManager: NetworkStateManager =
        LegacyNetworkStateManager(null)
        private set
    val activityTracker = ActivityTracker()
    val consentManager = ConsentFlowDialog()
    val analyticsTracker = AnalyticsTracker()
    val privacySettings = PrivacySettings()
    val deviceInfo = DeviceInfo()
    val httpClient = OkHttpClient()
    var appKey = ""
        private set
    /**
     * English symbols keep '.' as the separator on every device locale; e.g. 2.0 formats as "2"
     * and 0.1234567 as "0.123457".
     */
    val decimalFormat = DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).apply {
        maximumFractionDigits = 6
    }
    val formatForPrice get() = decimalFormat
    val trigger get() = returnAdTrigger

    /**
     * Weak references keep the registry from holding managers alive; a collected manager makes
     * getManagerById return null.
     */
    private val managersById = ConcurrentHashMap<String, WeakReference<MediationManagerImpl>>()
    private val metadata = ConcurrentHashMap<String, String>()
    private val pendingActions = CASEvent<Runnable>()

    val prefs get() = AdPreferences.getAdPreferences(contextService.context)

    /**
     * While true, runOrQueue queues actions and flushPendingActions does nothing.
     */
    val hasBlockingState: Boolean
        get() = activityTracker.wasPaused || consentManager.isConsentRequired

    /**
     * Built from the application context on first access and cached, so contextService must
     * already hold a context.
     */
    val picassoClient: Picasso
        get() = picasso ?: Picasso.Builder(contextService.context.applicationContext)
            .build().also { picasso = it }

    val revenueLimitValue: Int
        get() = revenueLimit

    // region SDK Init
    fun setReturnAdTrigger(trigger: ReturnAdTrigger?) {
        returnAdTrigger = trigger
    }

    fun markInitialized() {
        isInitialized = true
    }

    fun initContext(context: Context) {
        // Only the first call that finds no context takes effect; an Activity supplies both its
        // application and itself, any other context only its application, or null if that is not
        // an Application.
        if (contextService.contextOrNull != null) return
        setContextService(if (context is Activity) ActivityContext(context.application, context)
        else ActivityContext(context.applicationContext as? Application, null))
    }

    fun applyManager(manager: MediationManagerImpl) {
        // A limit of 0 or below keeps the earlier value; privacy settings take the server data
        // before the consent manager's automatic presentation is invoked.
        val data = manager.settings
        val limit = data.revenueLimit
        if (limit > 0) revenueLimit = limit
        val context = contextService.context
        deviceInfo.applyRemoteData(context, data, manager.managerID)
        (CAS.settings as AdsSettingsImpl).applyRemoteSettings(context, data)
        analyticsTracker.applySettings(data)
        privacySettings.applyServerConfig(data)
        consentManager.presentAutomatically()
    }

    fun setContextService(value: ContextService) {
        if (value == contextService) return
        // Lifecycle callbacks are registered only when leaving a service without a context;
        // otherwise the old service is dropped from the tracker's listeners before the new one is
        // added.
        if (contextService.contextOrNull == null) {
            value.application.registerActivityLifecycleCallbacks(activityTracker)
        } else if (contextService is ActivityListener) {
            activityTracker.listeners.remove(contextService as ActivityListener)
        }
        contextService = value
        if (contextService is ActivityListener) {
            activityTracker.listeners.add(contextService as ActivityListener)
        }
    }

    fun getMetadata(key: String): String? {
        // Values come from the builder's mediation extras; an error is logged and yields null.
        return try {
            metadata[key]
        } catch (e: Throwable) {
            ErrorLogger.log(e, ErrorMessages.build("Get CAS Metadata", ": "), "CAS", e)
            null
        }
    }

    fun applyBuilder(builder: ManagerBuilderImpl) {
        // An empty userId leaves the current appKey; extras overwrite existing metadata keys with
        // the same name.
        if (builder.userId.isNotEmpty()) {
            appKey = builder.userId
        }
        if (builder.mediationExtras.isNotEmpty()) {
            for ((key, value) in builder.mediationExtras) {
                metadata[key] = value
            }
        }

        // Applied before reading the context, so the preferences below come from the custom
        // service's context.
        val customService = builder.contextService
        if (customService != null) {
            setContextService(customService)
        }

        val context = contextService.context
        try {
            val prefs = AdPreferences.getAdPreferences(context)
            // Saved counters fall back to the current in-memory values; syncWithPrefs loads unset
            // privacy values and writes set ones through this same editor, all saved by the single
            // apply().
            prefs.edit().apply {
                impressionDepth = prefs.getInt(KEY_IMPRESSION_DEPTH, impressionDepth)
                impressionRevenue = prefs.getLong(KEY_IMPRESSION_REVENUE, impressionRevenue)
                privacySettings.syncWithPrefs(prefs, this)
                apply()
            }
        } catch (e: Throwable) {
            ErrorLogger.log(e, ErrorMessages.build("Edit CAS Prefs failed", ": "), "CAS", e)
        }

        // Replaced only while the current manager has no handler; if creation throws, the previous
        // manager stays.
        if (networkStateManager.handler == null) {
            // Setup Network State Manager
            try {
                networkStateManager =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        ConnectivityStateManager(context, CASHandler.handler)
                    else LegacyNetworkStateManager(context)
            } catch (e: Throwable) {
                ErrorLogger.log(e, ErrorMessages.build("NetworkStateManager", ": "), "CAS", e)
            }
        }

        // Start Adapters initialization
        AdapterRegistry.instance.start()

        consentManager.applyFlow(builder)
    }

    fun checkTestMode(context: Context, enable: Boolean): Boolean {
        // Only the first call decides; later calls return the stored result whatever enable they
        // pass.
        testMode?.let { return it }
        testMode = enable
        if (enable) return true
        // Without an Android ID, testMode stays false and the device list is never checked.
        val adId = deviceInfo.loadAndroidId(context) ?: return false
        for (device in CAS.settings.testDeviceIDs) {
            if (adId == device) {
                Log.w(
                    "CAS",
                    "Test ads mode is activated because your device is listed for testing."
                )
                isTestDeviceMatched = true
                testMode = true
                break
            }
        }
        // Reached with testMode either false or true, so only a device with no match logs the
        // device message and returns false.
        if (testMode != true) {
            Log.i("CAS", deviceInfo.testDeviceMessage)
            return false
        }
        return true
    }

    fun setDebugMode(value: Boolean) {
        // Unchanged values do nothing; a change posts the adapter registry's tasks to CASHandler.
        if (isDebugMode == value) return
        Log.w("CAS", "Debug mode changed to $value")
        isDebugMode = value
        CASHandler.post { runScheduledTasks() }
    }

    private fun runScheduledTasks() {
        AdapterRegistry.instance.tasks()
    }
    // endregion SDK Init

    // region Manager
    fun runOrQueue(action: Runnable): Boolean {
        // Returns true when the action is queued, attached or posted; false only while the network
        // manager is busy and there is no current fullscreen content with a cleanup event.
        if (hasBlockingState) {
            pendingActions.add(action)
            return true
        }
        if (networkStateManager.isBusy) {
            FullscreenContent.current?.let {
                it.cleanupEvent?.let { event ->
                    event.add(action)
                    return true
                }
            }
            return false
        }
        networkStateManager.post(action)
        return true
    }

    fun registerManager(manager: MediationManagerImpl) {
        // The most recently registered manager becomes CAS.manager; a repeated managerID replaces
        // the older entry.
        CAS.manager = manager
        managersById[manager.managerID] = WeakReference(manager)
    }

    fun getManagerById(managerID: String): MediationManagerImpl? {
        return managersById[managerID]?.get()
    }
    // endregion Manager

    fun recordImpression(context: Context, revenue: Double) {
        try {
            val prefs = AdPreferences.getAdPreferences(context)
            prefs.edit().apply {
                // Depth grows on every call, while revenue is added and saved only when positive;
                // e.g. revenues 0.5 then 0 give depth 2 and 500000.
                impressionDepth++
                putInt(KEY_IMPRESSION_DEPTH, impressionDepth)
                if (revenue > 0) {
                    impressionRevenue += (revenue * 1000000.0).roundToLong()
                    putLong(KEY_IMPRESSION_REVENUE, impressionRevenue)
                }
                apply()
            }
        } catch (e: Throwable) {
            ErrorLogger.log(e, ErrorMessages.build("Edit CAS Prefs failed", ": "), "CAS", e)
        }
    }

    fun flushPendingActions() {
        // Queued actions run only after the pause and required consent have both cleared.
        if (hasBlockingState) return
        pendingActions.runAll()
    }
}
