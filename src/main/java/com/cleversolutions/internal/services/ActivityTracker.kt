/*
 * Receives application lifecycle callbacks, forwards resume and destroy events to each listener in
 * the CASEvent chain through CASHandler.post, and detects when the app was really left. Each pause
 * schedules handlePause 2000 ms later, and a resume before then cancels it, so moving between
 * activities does not count as a pause. After a real pause, the next resume clears wasPaused and
 * asks the return ad trigger to try an interstitial.
 */
package com.cleversolutions.internal.services

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.content.FullscreenContent

/**
 * Dispatches activity resume and destroy events to [listeners] through [CASHandler].
 *
 * A pause is registered only when no resume follows within 2 seconds.
 */
internal class ActivityTracker : Application.ActivityLifecycleCallbacks {

    /**
     * Pending delayed pause job, or null when none is scheduled.
     */
    private var pauseJob: CASJob? = null
    val listeners = CASEvent<ActivityListener>()
    /**
     * Set by handlePause, then read and cleared by the next handleResume.
     */
    var wasPaused = false
        private set

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        FullscreenContent.checkLauncherRestart(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        // Cancelling before the resume is posted stops a short activity switch from marking the
        // app as paused.
        pauseJob?.cancel()
        pauseJob = null

        CASHandler.post { handleResume(activity) }
    }

    override fun onActivityPaused(activity: Activity) {
        pauseJob = CASHandler.post(2000) { handlePause() }
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Skips posting when no listener is registered; resume always posts because it also
        // handles the pause state and pending actions.
        if (listeners.root == null) {
            return
        }
        CASHandler.post { handleDestroyed(activity) }
    }

    private fun handleResume(activity: Activity) {
        var node = listeners.root
        while (node != null) {
            // The next link is saved before the call, so the walk continues from it even if the
            // listener changes this node.
            val next = node.next
            // Each listener call is isolated, so a throwing listener is logged and the rest still
            // get the event.
            try {
                node.value.onActivityResumed(activity)
            } catch (e: Throwable) {
                Log.e("CAS", "From event", e)
            }
            node = next
        }
        if (wasPaused) {
            wasPaused = false
            val core = AdsCore.instance
            if (core.isDebugMode) Log.d("CAS", "Activity Resumed")
            core.returnAdTrigger?.tryShowInterstitial(activity)
        }
        // Runs after every resume, whether or not a pause came before it.
        AdsCore.instance.flushPendingActions()
    }

    private fun handlePause() {
        wasPaused = true
        val core = AdsCore.instance
        if (core.isDebugMode) Log.d("CAS", "Activity Paused")
        core.returnAdTrigger?.startCooldown()
    }

    private fun handleDestroyed(activity: Activity) {
        var node = listeners.root
        while (node != null) {
            val next = node.next
            try {
                node.value.onActivityDestroyed(activity)
            } catch (e: Throwable) {
                Log.e("CAS", "From event", e)
            }
            node = next
        }
    }

}
