/*
 * Coordinates one ad manager. It holds the active AdSettings, one mediation request each for
 * interstitial and rewarded ads, one banner container per AdSize, and a bit mask of enabled
 * formats. Public API calls are wrapped in MediationTask objects and dispatched by an integer
 * code. Construction registers the manager with AdsCore and posts INITIALIZE, which picks test or
 * saved settings and then either uses the cache or runs RemoteSettingsLoader.
 * completeInitialization prepares adapters, rebuilds every request with the final settings and
 * priorities, and schedules END_EVENT so initialization listeners receive one InitialConfiguration
 * and are then cleared.
 */
package com.cleversolutions.internal.impl

import android.app.Activity
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationInternalEvents
import com.cleversolutions.ads.mediation.MediationUnit
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdSettings
import com.cleversolutions.internal.RemoteSettingsLoader
import com.cleversolutions.internal.content.BannerContent
import com.cleversolutions.internal.content.FullscreenContent
import com.cleversolutions.internal.mediation.MediationBannerContainer
import com.cleversolutions.internal.mediation.MediationRequest
import com.cleversolutions.internal.services.AdPreferences
import com.cleversolutions.internal.services.AdapterRegistry
import com.cleversolutions.internal.services.AdsCore
import com.cleversolutions.internal.services.ReturnAdTrigger
import com.google.gson.Gson
import java.util.concurrent.Callable

@Suppress("DEPRECATION")
internal class MediationManagerImpl(builder: ManagerBuilderImpl)
    : MediationManager, MediationInternalEvents {

    /**
     * Assigned from builder.casId in init. In test mode, an id without a '.' skips every settings
     * source in initialize.
     */
    private val managerId: String
    internal var settings: AdSettings = AdSettings()
        private set
    /**
     * Starts with empty priorities and the default settings. completeInitialization swaps it for
     * the result of recreate with the final settings, so outside code should re-read this property
     * rather than keep the instance.
     */
    internal var interstitialMediation: MediationRequest =
        MediationRequest(AdType.Interstitial, settings, FloatArray(0), null)
        private set
    /**
     * Notified with a success configuration by END_EVENT and then cleared. NOT_COMPLETED_INIT
     * notifies them without clearing.
     */
    internal val initializationListeners = CASEvent<InitializationListener>()
    internal var rewardedMediation: MediationRequest =
        MediationRequest(AdType.Rewarded, settings, FloatArray(0), null)
        private set
    /**
     * Set only in completeInitialization. loadBanner reads it to choose between the real banner
     * priorities and an empty array.
     */
    var isInitialized = false
        private set
    /**
     * Bit mask with one bit per AdType from toFlag. setEnabledFlag treats bit 1 as banner, 2 as
     * interstitial and 4 as rewarded.
     */
    private var enabledFlags: Int = builder.enabledAdTypes
    private var lastPageAdContent: LastPageAdContent? = null
    /**
     * One container per banner size. The whole map is replaced by clones in
     * completeInitialization, so entries must be re-read after initialization.
     */
    private var bannerMediations: HashMap<AdSize, MediationBannerContainer> = HashMap()
    private val adLoadCallbacks: CASEvent<AdLoadCallback> = CASEvent()
    private val statusListeners: CASEvent<AdStatusListener> = CASEvent()

    init {
        val listener = builder.initializationListener
        if (listener != null) {
            initializationListeners.add(listener)
        }
        managerId = builder.casId
        // The back-reference is set only on these initial requests. completeInitialization
        // replaces both requests through recreate.
        interstitialMediation.manager = this
        rewardedMediation.manager = this
        // The manager is registered with AdsCore before INITIALIZE is posted, so AdsCore already
        // knows it when initialize runs.
        AdsCore.instance.registerManager(this)
        CASHandler.post(MediationTask(INITIALIZE, builder))
    }

    override fun getOnAdLoadEvent(): CASEvent<AdLoadCallback> = adLoadCallbacks

    override fun getOnStatusChanged(): CASEvent<AdStatusListener> = statusListeners

    override fun getManagerID() = managerId

    override fun isDemoAdMode() = AdsCore.instance.testMode == true

    override fun setEnabled(type: AdType, enabled: Boolean) {
        if (AdsCore.instance.isDebugMode) Log.v(
            "CAS", "Set enabled processing by user of type $type to $enabled"
        )
        // The mask is not changed here. The SET_ENABLED task applies it later through
        // setEnabledFlag, so isEnabled can still return the old value right after this call.
        CASHandler.selft(MediationTask(SET_ENABLED, type, enabled))
    }

    override fun isEnabled(type: AdType): Boolean {
        val flag = type.toFlag()
        // Example: with a mask of 6 and flag 2, 6 and 2 is 2, which equals the flag, so the type
        // is enabled. With flag 1, 6 and 1 is 0, so it is not.
        return enabledFlags and flag == flag
    }

    override fun isInterstitialReady(): Boolean {
        // Interstitials also need FullscreenContent's interval to have passed. isRewardedAdReady
        // below checks only availability.
        return FullscreenContent.isIntervalPassed
                && interstitialMediation.isAvailable()
    }

    override fun loadInterstitial() {
        CASHandler.selft(MediationTask(LOAD_INTERSTITIAL))
    }

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        CASHandler.selft(MediationTask(SHOW_INTERSTITIAL, activity, callback))
    }

    override fun isRewardedAdReady(): Boolean {
        return rewardedMediation.isAvailable()
    }

    override fun loadRewardedAd() {
        CASHandler.selft(MediationTask(LOAD_REWARDED))
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        CASHandler.selft(MediationTask(SHOW_REWARDED, activity, callback))
    }

    override fun skipNextAppReturnAds() {
        CASHandler.selft(MediationTask(SKIP_NEXT_RETURN))
    }

    override fun enableAppReturnAds(callback: AdCallback) {
        CASHandler.selft(MediationTask(ENABLE_RETURN_ADS, callback))
    }

    override fun disableAppReturnAds() {
        CASHandler.selft(MediationTask(DISABLE_RETURN_ADS))
    }

    override fun isFullscreenAdVisible() = FullscreenContent.isShowing

    override fun setHandler(handler: MediationInternalEvents.Handler?, type: AdType, size: AdSize?) {
        val mediation: MediationRequest = when (type) {
            AdType.Interstitial -> interstitialMediation
            AdType.Rewarded -> rewardedMediation
            // A banner with no container for this size, or a null size, leaves everything
            // unchanged.
            AdType.Banner -> bannerMediations[size] ?: return
            else -> return
        }
        mediation.eventsHandler = handler
    }

    override fun getData(type: AdType, bidding: Boolean, size: AdSize?): List<MediationUnit>? {
        val mediation = getMediation(type, size) ?: return null
        // toList returns a new list, so callers cannot change the manager's unit collections
        // through it.
        return if (bidding) mediation.biddingManager.units.toList()
        else mediation.waterfallManager.getUnits().toList()
    }

    @Deprecated("Will be removed in the future")
    override fun getInternalRef(
        type: AdType, bidding: Boolean, size: AdSize?
    ): Any? {
        // The first element lists each unit's networkInfo in the same order as the units in the
        // second element.
        return getData(type, bidding, size)?.let {
            Pair(it.map { unit -> unit.networkInfo }, it)
        }
    }

    override fun getLastPageAdContent() = lastPageAdContent

    override fun setLastPageAdContent(lastPage: LastPageAdContent?) {
        // Content with an empty destinationURL is rejected and also clears any previously set
        // content. A null argument clears it too.
        lastPageAdContent = if (lastPage != null && lastPage.destinationURL.isEmpty()) {
            Log.e(
                "CAS",
                "Last Page Ad should always have a non-empty destination URL." +
                        " Please fill ad fields and try again to apply the content."
            )
            null
        }else lastPage
    }

    internal fun initialize(builder: ManagerBuilderImpl) {
        val core = AdsCore.instance

        // Apply builder and prepare application context
        core.applyBuilder(builder)
        // The application context, not an activity, is handed to the config loader and the remote
        // loader.
        val application = core.contextService.context.applicationContext

        // Load saved source data
        val savedData = AdSettings.ConfigLoader.create(application, this)

        // Check and apply Test mode
        if (core.checkTestMode(application, builder.testAdMode)) {
            if (core.isDebugMode) Log.d("CAS", "Apply DEMO ad data for test")
            // Create settings for testing
            val settings = AdSettings()
            // Optional mediation data for testing from metadata
            val testMediation = core.getMetadata("testMediationData")
            // Only mediationData, networkSettings and networks are taken from the
            // testMediationData metadata JSON. Every other field keeps the defaults of a fresh
            // AdSettings.
            if (testMediation != null && testMediation.isNotEmpty()) {
                val adData = Gson().fromJson(testMediation, AdSettings::class.java)
                settings.mediationData = adData.mediationData
                settings.networkSettings = adData.networkSettings
                settings.networks = adData.networks
            }
            // Example: with 3 networks, priorities are 3/1000, 2/1000 and 1/1000, that is 0.003,
            // 0.002 and 0.001. With no networks the array is empty. The same array instance is
            // shared by all three priority fields.
            val dummyPriorities = FloatArray(settings.networks.size) {
                (settings.networks.size - it) / 1000f
            }
            // Descending priorities ending at 0.001
            settings.bannerPriorities = dummyPriorities
            settings.interstitialPriorities = dummyPriorities
            settings.rewardedPriorities = dummyPriorities

            this.settings = settings

            // The test settings borrow only the validity flag from the saved data. That data's own
            // values are applied later through onSettingsLoaded, which keeps the test mediation
            // fields.
            settings.isValid = savedData.isValid

            // Test content is filled only when the app has not already set its own last-page
            // content.
            if (lastPageAdContent == null) {
                setLastPageAdContent(
                    LastPageAdContent(
                        "Clever Ads Solutions",
                        "Nice job! You're displaying test ad from CAS.",
                        "https://ads-sdk.example",
                        "https://assets.example/data/cas_bg.jpg",
                        "https://ads-sdk.example/land/img/mediation/test/round-logo.png"
                    )
                )
            }
            // If ID of application not valid use no mediation case
            if (!managerId.contains('.')) {
                // With null, onSettingsLoaded keeps the test settings built above and goes
                // straight to applyManager and completion.
                onSettingsLoaded(null)
                return
            }
        } else {
            this.settings = savedData
        }

        // Apply loaded from source data
        if (savedData.isValid) {
            if (core.isDebugMode) Log.d("CAS", "Remote Settings loaded from cache")
            onSettingsLoaded(savedData)
        } else {
            if (core.isDebugMode) Log.d("CAS", "Require update Remote Settings")
            val loader = RemoteSettingsLoader(
                application,
                this,
                enabledFlags,
                builder.frameworkName,
                builder.frameworkVersion
            )
            loader.run()
        }
    }

    /**
     * A null argument keeps the current settings unchanged. Both paths end in applyManager and
     * then completeInitialization, in that order.
     */
    internal fun onSettingsLoaded(loaded: AdSettings?) {
        if (loaded != null) {
            if (AdsCore.instance.isDebugMode) Log.d("CAS", "Update Remote settings success")
            // In test mode, only these nine option fields come from the loaded data. Mediation
            // data, networks and the dummy priorities stay as set in initialize.
            if (isDemoAdMode()) {
                // Keep test mediation data, take the other remote values
                val settings = settings
                settings.configFlags = loaded.configFlags
                settings.loadingOptions = loaded.loadingOptions
                settings.serviceOptions = loaded.serviceOptions
                settings.trackingOptions = loaded.trackingOptions
                settings.countryCode = loaded.countryCode
                settings.privacyOptions = loaded.privacyOptions
                settings.displayOptions = loaded.displayOptions
                settings.timeouts = loaded.timeouts
                settings.providerOptions = loaded.providerOptions
            } else this.settings = loaded
        }
        AdsCore.instance.applyManager(this)
        completeInitialization()
    }

    internal fun completeInitialization() {
        // AdsCore receives a COMPLETE_INITIALIZE task. When runOrQueue returns true, this call
        // stops, and the rest runs only when that task's run calls completeInitialization again.
        if (AdsCore.instance.runOrQueue(
                MediationTask(COMPLETE_INITIALIZE))
        ) return
        if (isDemoAdMode()) {
            // enabledFlags.toString(2) prints the mask in binary; a mask of 6 prints "110".
            Log.e(
                "CAS", "Initialization complete in TEST AD MODE by CAS version: ${CAS.getSDKVersion()}" +
                        " for enabled placements: ${enabledFlags.toString(2)}\n" +
                        "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n" +
                        "Make sure you replace these test ad mode to FALSE before publishing your app.\n" +
                        "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"
            )
        } else {
            Log.d(
                "CAS", "Initialization complete with id: $managerId by CAS version: ${CAS.getSDKVersion()}" +
                        " for enabled placements: ${enabledFlags.toString(2)} in ${settings.countryCode}"
            )
        }

        // Init adapters to initialize source of mediation
        AdapterRegistry.instance.prepareAdapters(settings)

        // Set before the banner containers are rebuilt, so any loadBanner after this point creates
        // new containers with the real banner priorities.
        isInitialized = true
        val newBannerMediations = HashMap<AdSize, MediationBannerContainer>(bannerMediations.size)
        for ((size, request) in bannerMediations) {
            // Each container that existed before initialization, which had empty priorities, is
            // cloned with the final settings and banner priorities under the same size key.
            newBannerMediations[size] = request.cloneWith(settings, settings.bannerPriorities)
        }
        bannerMediations = newBannerMediations

        interstitialMediation = interstitialMediation.recreate(settings, settings.interstitialPriorities)
        rewardedMediation = rewardedMediation.recreate(settings, settings.rewardedPriorities)

        // END_EVENT is scheduled only when at least one listener is registered.
        // CASHandler.awaitMain receives the task as its Callable, with a delay of 0.
        if (initializationListeners.getRoot() != null)
            CASHandler.awaitMain(0L, MediationTask(END_EVENT))
    }

    internal fun createConfiguration(nonSuccess: String?): InitialConfiguration {
        // Consent is reported as true only when consentFlag is exactly 1; any other value gives
        // false.
        return InitialConfiguration(
            nonSuccess,
            this,
            settings.countryCode,
            settings.consentFlag == 1
        )
    }

    /**
     * For banners the size is the map key, so a null or unused size returns null.
     */
    fun getMediation(type: AdType, size: AdSize?): MediationRequest? {
        return when (type) {
            AdType.Interstitial -> interstitialMediation
            AdType.Rewarded -> rewardedMediation
            AdType.Banner -> bannerMediations[size]
            else -> null
        }
    }

    /**
     * Reuses the container for this size when one exists. Otherwise it creates, registers and
     * persists one, then queues the banner on it.
     */
    internal fun loadBanner(container: CASBannerInternal, content: BannerContent?) {
        var mediation = bannerMediations[container.getSize()]
        if (mediation != null) {
            mediation.enqueueContainer(container, content)
        } else {
            // Before initialization the container gets empty priorities. completeInitialization
            // later clones it with the real ones.
            val priorities = if (isInitialized) settings.bannerPriorities else FloatArray(0)
            mediation = MediationBannerContainer(
                AdType.Banner, settings, priorities, container.getSize()
            )
            mediation.manager = this
            bannerMediations[container.getSize()] = mediation
            AdPreferences.saveBannerSize(AdsCore.instance.prefs, container.getSize())
            mediation.enqueueContainer(container, content)
        }
    }

    private fun notifyInitialized(configuration: InitialConfiguration) {
        // The next node is read before each callback runs. A listener that throws is logged, and
        // the remaining listeners are still called.
        var node = initializationListeners.getRoot()
        while (node != null) {
            val next = node.getNext()
            try {
                node.getValue().onCASInitialized(configuration)
            } catch (e: Throwable) {
                Log.e("CAS", "From event", e)
            }
            node = next
        }
    }

    /**
     * Task codes read by MediationTask. run handles every code except END_EVENT, which only call
     * handles.
     */
    companion object {
        const val INITIALIZE = 1
        const val LOAD_INTERSTITIAL = 2
        const val LOAD_REWARDED = 3
        const val SHOW_INTERSTITIAL = 4
        const val SHOW_REWARDED = 5
        const val SET_ENABLED = 7
        const val RESET_BANNER = 8
        const val LOAD_BANNER = 11
        const val END_EVENT = 15
        const val ENABLE_RETURN_ADS = 16
        const val DISABLE_RETURN_ADS = 17
        const val SKIP_NEXT_RETURN = 18
        const val COMPLETE_INITIALIZE = 19
        const val NOT_COMPLETED_INIT = 20

        internal fun setEnabledFlag(
            manager: MediationManagerImpl, type: AdType, enabled: Boolean
        ) {
            val flag = type.toFlag()
            if (enabled) {
                // Enabling sets the bit, persists the new mask, and retries the mediation for that
                // format so loading can resume.
                manager.enabledFlags = manager.enabledFlags or flag
                // Save the used formats
                AdPreferences.saveUsedFormats(
                    AdsCore.instance.prefs, manager.enabledFlags
                )
                when (flag) {
                    1 -> {
                        // All banner containers are retried, one per registered size.
                        for ((_, mediationBanner) in manager.bannerMediations) {
                            mediationBanner.retry()
                        }
                    }
                    2 -> manager.interstitialMediation.retry()
                    4 -> manager.rewardedMediation.retry()
                }
            } else {
                // Setting the bit and then toggling it always clears it. Example: mask 6, flag 2
                // gives 6 or 2 = 6, then 6 xor 2 = 4. Mask 4, flag 2 gives 6, then 4.
                manager.enabledFlags = (manager.enabledFlags or flag) xor flag
            }
        }
    }

    /**
     * One task object carries an operation code and up to two untyped parameters. run serves
     * Runnable-based scheduling; call serves the Callable path used for END_EVENT.
     */
    internal inner class MediationTask(
        private val todo: Int, private val p1: Any? = null, private val p2: Any? = null
    ) : Runnable, Callable<Unit> {

        override fun run() {
            when (todo) {
                INITIALIZE -> initialize(p1 as ManagerBuilderImpl)
                SET_ENABLED -> setEnabledFlag(this@MediationManagerImpl, p1 as AdType, p2 as Boolean)
                LOAD_INTERSTITIAL -> {
                    // State is reset before each load request, so a new load starts from a fresh
                    // state.
                    interstitialMediation.resetState()
                    interstitialMediation.load()
                }
                SHOW_INTERSTITIAL -> {
                    // p1 carries the Activity and p2 the AdCallback. Safe casts turn a missing or
                    // mistyped value into null.
                    val content = FullscreenContent(interstitialMediation, p2 as? AdCallback)
                    // Only interstitial shows are gated by canShowAd(). Rewarded shows below call
                    // show() directly.
                    if (content.canShowAd()) {
                        content.show(p1 as? Activity)
                    }
                }
                LOAD_REWARDED -> {
                    rewardedMediation.resetState()
                    rewardedMediation.load()
                }
                SHOW_REWARDED -> {
                    // Rewarded shows skip the canShowAd check and go straight to show.
                    val content = FullscreenContent(rewardedMediation, p2 as? AdCallback)
                    content.show(p1 as? Activity)
                }
                LOAD_BANNER -> loadBanner(p1 as CASBannerInternal, p2 as? BannerContent)
                RESET_BANNER -> {
                    // Reload banner mediation for the new size
                    bannerMediations[p1 as AdSize]?.loadForSize(p2 as AdSize)
                }
                SKIP_NEXT_RETURN -> {
                    // With no trigger registered, skipping is a no-op.
                    AdsCore.instance.returnAdTrigger?.skipNextReturn()
                }
                ENABLE_RETURN_ADS -> AdsCore.instance.setReturnAdTrigger(
                    ReturnAdTrigger(this@MediationManagerImpl, p1 as AdCallback)
                )
                DISABLE_RETURN_ADS -> {
                    val trigger = AdsCore.instance.returnAdTrigger
                    // The trigger is cleared only when it has no manager or belongs to this
                    // manager. A trigger owned by another manager stays in place.
                    if (trigger != null && trigger.manager != null
                        && trigger.manager != this@MediationManagerImpl) return
                    AdsCore.instance.setReturnAdTrigger(null)
                }
                COMPLETE_INITIALIZE -> completeInitialization()
                // Call completed callback with no connection error
                NOT_COMPLETED_INIT -> {
                    // Listeners get a configuration with the "No connection" reason but are not
                    // cleared, unlike END_EVENT.
                    val configuration = createConfiguration(nonSuccess = "No connection")
                    notifyInitialized(configuration)
                }
            }
        }

        override fun call() {
            // Every code other than END_EVENT does nothing on this path.
            if (todo == END_EVENT) {
                val config = createConfiguration(nonSuccess = null)
                notifyInitialized(config)
                // Clearing after notification means each listener receives the success
                // configuration only once.
                initializationListeners.clear()
            }
        }

    }

}
