package com.cleversolutions.testing

import android.app.Activity
import android.os.Looper
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.RemoteSettingsLoader
import com.cleversolutions.internal.impl.BannerContainer
import com.cleversolutions.internal.services.ActivityContext
import com.cleversolutions.internal.services.AdsCore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Field
import java.time.Duration
import java.util.Collections

/** Starts managers on settings of the stand-in settings file, handed in through the settings cache. */
object TestManagers {
    /**
     * Relative path, resolved against the tests' working directory. It is read once when the
     * object first loads.
     */
    val settingsJson: String = File("stubs/server/settings/com.example.FlightControl.json").readText()

    init {
        // The Dorlebex library reads its configuration from this machine unless a test serves it
        if (System.getProperty("dorlebex.server") == null) System.setProperty("dorlebex.server", "http://127.0.0.1:1/")
    }

    /** The stand-in settings with only the [nets] entries (in that order), each with its floor. */
    fun settingsFor(vararg nets: String, change: (JSONObject) -> Unit = {}): String {
        // Parsed anew on each call, so settingsJson itself never changes.
        val all = JSONObject(settingsJson)
        val networks = all.getJSONArray("networks")
        val kept = JSONArray()
        // The outer loop runs over [nets], so the kept order is the caller's. A name listed twice
        // is kept twice; a name missing from the file is skipped.
        for (net in nets) for (i in 0 until networks.length())
            if (networks.getJSONObject(i).getString("net") == net) kept.put(networks.getJSONObject(i))
        all.put("networks", kept)
        val appSettings = all.getJSONObject("networkSettings")
        // Keys are copied first: removing while iterating the live key set would break the
        // iteration.
        for (net in appSettings.keys().asSequence().toList()) if (net !in nets) appSettings.remove(net)
        for (key in listOf("bannerPriorities", "interstitialPriorities", "rewardedPriorities"))
            // Falls by 0.2 per entry: three nets give 2.0, 1.8, 1.6. Past ten entries the values
            // reach 0 and go negative.
            all.put(key, JSONArray(List(kept.length()) { 2.0 - it * 0.2 }))
        change(all)
        return all.toString()
    }

    /** [owner]'s field [name], open to the test: process-wide state a test starts without or looks into. */
    fun field(owner: Any, name: String): Field = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }

    /**
     * The core keeps its first test-mode decision and the first test's application for the process:
     * each test decides anew and follows its own application (with [activity] in front), as an app has one.
     */
    fun resetCore(activity: Activity? = null) {
        // Cleared so the next start decides test mode again.
        field(AdsCore, "testMode").set(AdsCore, null)
        val app = RuntimeEnvironment.getApplication()
        // Read before the context service is replaced. The tracker is registered again only when
        // the core already had a context.
        val registered = AdsCore.contextService.contextOrNull != null
        AdsCore.setContextService(ActivityContext(app, activity))
        if (registered) app.registerActivityLifecycleCallbacks(AdsCore.activityTracker)
    }

    /** Manual loading (mode 5) while a test runs: only the formats it asks for load. */
    fun manualLoading() = object : ExternalResource() {
        // -1 is the value restored after each test.
        override fun before() { CAS.settings.loadingMode = 5 }
        override fun after() { CAS.settings.loadingMode = -1 }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper (moving its clock on by [step] each round) until [done] or [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 10_000, step: Duration = Duration.ZERO, done: () -> Boolean): Boolean {
        // The deadline uses the wall clock; [step] moves only the looper's clock.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > deadline) return false
            // A zero step runs only tasks already due. A non-zero step advances the looper clock
            // by [step] each round, so delayed tasks come due.
            if (step.isZero) idle() else shadowOf(Looper.getMainLooper()).idleFor(step)
            // Gives the library's threads time to post their results.
            Thread.sleep(5)
        }
        return true
    }

    /**
     * Builds and initializes a manager of [id] whose cached settings are [settings] (none: loaded as the
     * builder says); waits for its initialization.
     * With an [activity] it initializes from it, so agents that need the current activity find it.
     */
    fun start(id: String, settings: String? = settingsJson, activity: Activity? = null,
              builder: (CAS.ManagerBuilder) -> Unit = {}): Pair<MediationManager, InitialConfiguration?> {
        resetCore(activity)
        val context = RuntimeEnvironment.getApplication()
        // Saved before the build, so initialization finds the settings in the cache.
        if (settings != null) RemoteSettingsLoader.save(context, id, settings)
        var config: InitialConfiguration? = null
        val b = CAS.buildManager().withCasId(id).withCompletionListener { config = it }
        // Applied after the id and the listener, so the caller's choices override them.
        builder(b)
        val manager = if (activity != null) b.initialize(activity) else b.initialize(context)
        // The waitFor result is ignored: on timeout the returned config is null.
        waitFor { config != null }
        return manager to config
    }

    /** Takes [manager]'s load events; [load] loads a fullscreen format and returns null when it loaded, else the error. */
    class Loads(private val manager: MediationManager, private val step: Duration = Duration.ZERO) : AdLoadCallback {
        // Load events come on the library's thread
        val loaded: MutableSet<AdType> = Collections.synchronizedSet(HashSet())
        val failed: MutableMap<AdType, String?> = Collections.synchronizedMap(HashMap())

        /**
         * Registered for the manager's lifetime and never removed.
         */
        init { manager.onAdLoadEvent.add(this) }

        override fun onAdLoaded(type: AdType) { loaded += type }
        override fun onAdFailedToLoad(type: AdType, error: String?) { failed[type] = error }

        fun load(type: AdType): String? {
            // The previous outcome is cleared so a stale event can't end the wait.
            loaded -= type
            failed -= type
            if (type == AdType.Interstitial) manager.loadInterstitial() else manager.loadRewardedAd()
            assertTrue(waitFor(step = step) { type in loaded || type in failed })
            // Also null when a failure carried a null error.
            return failed[type]
        }

        /** Places a banner view of the manager in [activity]; returns it once it holds a loaded ad. */
        fun banner(activity: Activity): BannerContainer {
            val container = BannerContainer(activity, AdSize.BANNER, manager)
            activity.setContentView(container)
            container.tryLoadAd()
            // Waits for both the banner load event and a child view in the container.
            assertTrue(waitFor(step = step) { AdType.Banner in loaded && container.childCount > 0 })
            return container
        }
    }

    /** Records show callbacks in order: "shown", "clicked", "complete", "closed", "failed:<message>"; [ad] is the shown ad. */
    open class Shows : AdCallback {
        val events: MutableList<String> = Collections.synchronizedList(ArrayList())
        var ad: AdStatusHandler? = null
        override fun onShown(ad: AdStatusHandler) { this.ad = ad; events += "shown" }
        override fun onShowFailed(message: String) { events += "failed:$message" }
        override fun onClicked() { events += "clicked" }
        override fun onComplete() { events += "complete" }
        override fun onClosed() { events += "closed" }
        /**
         * Either a close or a failure ends a show. Returns false on timeout.
         */
        fun ended() = waitFor { events.any { it == "closed" || it.startsWith("failed:") } }
    }

    /** Shows [type] of [manager] in [activity] with [shows]. */
    fun show(manager: MediationManager, activity: Activity, type: AdType, shows: Shows = Shows()): Shows {
        // Every type other than Rewarded is shown as an interstitial.
        if (type == AdType.Rewarded) manager.showRewardedAd(activity, shows) else manager.showInterstitial(activity, shows)
        return shows
    }
}
