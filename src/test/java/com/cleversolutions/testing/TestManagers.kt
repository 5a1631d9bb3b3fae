package com.cleversolutions.testing

import android.app.Activity
import android.os.Looper
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.RemoteSettingsLoader
import com.cleversolutions.internal.services.AdsCore
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Starts managers on settings of the stand-in settings file, handed in through the settings cache. */
object TestManagers {
    val settingsJson: String = File("stubs/server/settings/com.example.FlightControl.json").readText()

    init {
        // The Dorlebex library reads its configuration from this machine unless a test serves it
        if (System.getProperty("dorlebex.server") == null) System.setProperty("dorlebex.server", "http://127.0.0.1:1/")
    }

    /** The stand-in settings with only the [nets] entries (in that order), each with its floor. */
    fun settingsFor(vararg nets: String, change: (JSONObject) -> Unit = {}): String {
        val all = JSONObject(settingsJson)
        val networks = all.getJSONArray("networks")
        val kept = JSONArray()
        for (net in nets) for (i in 0 until networks.length())
            if (networks.getJSONObject(i).getString("net") == net) kept.put(networks.getJSONObject(i))
        all.put("networks", kept)
        val appSettings = all.getJSONObject("networkSettings")
        for (net in appSettings.keys().asSequence().toList()) if (net !in nets) appSettings.remove(net)
        for (key in listOf("bannerPriorities", "interstitialPriorities", "rewardedPriorities"))
            all.put(key, JSONArray(List(kept.length()) { 2.0 - it * 0.2 }))
        change(all)
        return all.toString()
    }

    /** The core keeps its first test-mode decision for the process; each test decides anew. */
    fun resetCore() {
        AdsCore::class.java.getDeclaredField("testMode").apply { isAccessible = true }.set(null, null)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] or [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > deadline) return false
            idle()
            Thread.sleep(5)
        }
        return true
    }

    /**
     * Builds and initializes a manager of [id] whose settings are [settings]; waits for its initialization.
     * With an [activity] it initializes from it, so agents that need the current activity find it.
     */
    fun start(id: String, settings: String = settingsJson, activity: Activity? = null,
              builder: (CAS.ManagerBuilder) -> Unit = {}): Pair<MediationManager, InitialConfiguration?> {
        resetCore()
        val context = RuntimeEnvironment.getApplication()
        RemoteSettingsLoader.save(context, id, settings)
        var config: InitialConfiguration? = null
        val b = CAS.buildManager().withCasId(id).withCompletionListener { config = it }
        builder(b)
        val manager = if (activity != null) b.initialize(activity) else b.initialize(context)
        waitFor { config != null }
        return manager to config
    }
}
