/*
 * Checks that the Unity bridge relays ad and initialization results in order, each on one thread
 * that is not the test's. Each test builds an example object whose print override records the
 * event and the thread it ran on. The app-open test loads, shows and then fails a load on AdMob
 * settings. The initialization test reads settings from a MockWebServer, once with an id and once
 * with an empty one.
 */
package com.cleversolutions.ads.unity

import android.app.Activity
import com.cleversolutions.testing.TestManagers
import com.google.android.gms.ads.MobileAds
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Collections

/** Issue 13: an app-open ad's events reach the plugin's CASCallback through a UnityAdListener. */
@RunWith(RobolectricTestRunner::class)
class UnityAdListenerTest {

    @Test
    fun relaysAppOpenEventsInOrderOnOneThread() {
        // Only the manager is taken from the pair that start returns.
        val (manager) = TestManagers.start("com.example.unity.appopen", TestManagers.settingsFor("AdMob"))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Both collections are synchronized because print runs on another thread while the test
        // thread reads them.
        val events = Collections.synchronizedList(ArrayList<String>())
        val threads = Collections.synchronizedSet(HashSet<Thread>())
        val unity = object : UnityAppOpenExample(manager) {
            override fun print(event: String) {
                threads += Thread.currentThread()
                events += event
            }
        }
        unity.load(activity)
        // The test waits for the first event so that show finds a loaded ad.
        assertTrue(TestManagers.waitFor { events.isNotEmpty() })
        unity.show(activity)
        assertTrue(TestManagers.waitFor { "onClosed" in events })
        // AdMob code 2 on the next load comes back as "onFailed 2".
        MobileAds.failNextLoad(2)
        unity.load(activity)
        assertTrue(TestManagers.waitFor { events.size >= 5 })
        assertEquals(listOf("onLoaded", "onOpening AdMob", "onImpression cpm=1.0", "onClosed", "onFailed 2"), events)
        // A set of size one means that every event ran on the same thread.
        assertEquals(1, threads.size)
        assertNotEquals(Thread.currentThread(), threads.first())
    }

    /** Issue 17: a manager's initialization result, and an empty id's error, reach the plugin's CASInitCallback. */
    @Test
    fun relaysInitializationResultOnCallbackThread() {
        TestManagers.resetCore()
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody(TestManagers.settingsJson))
        val events = Collections.synchronizedList(ArrayList<String>())
        val threads = Collections.synchronizedSet(HashSet<Thread>())
        val unity = object : UnityInitExample() {
            override fun print(event: String) {
                threads += Thread.currentThread()
                events += event
            }
        }
        val app = RuntimeEnvironment.getApplication()
        unity.initialize(app, "com.example.unity.init", server.url("/settings").toString())
        assertTrue(TestManagers.waitFor { events.isNotEmpty() })
        // An empty id must still produce a result: an error instead of silence.
        unity.initialize(app, "", server.url("/settings").toString())
        assertTrue(TestManagers.waitFor { events.size >= 2 })
        server.shutdown()
        assertEquals("onCASInitialized error=null consent=false", events[0])
        assertTrue(events[1], events[1].startsWith("onCASInitialized error=The CAS ID cannot be empty"))
        assertEquals(1, threads.size)
        assertNotEquals(Thread.currentThread(), threads.first())
    }
}
