/*
 * Tests an app-open ad made for a manager whose settings list only AdMob: it loads, shows once,
 * reports paid revenue, closes and is then used up, and a second load issued while the library's
 * worker is blocked fails. Both tests record every callback as a string in the shared events list
 * through Events, so assertions compare exact order. JUnit builds a new instance for each test, so
 * the list starts empty each time. Loads and shows finish asynchronously, so each step waits with
 * TestManagers.waitFor, which runs the main looper until its condition holds or it times out.
 */
package com.cleversolutions.internal.impl

import android.app.Activity
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.testing.TestManagers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch

/** Issue 8: the app-open ad of a manager, through the AdMob adapter's app-open unit. */
@RunWith(RobolectricTestRunner::class)
class AppOpenAdTest {

    /**
     * Every Events instance appends here in the order the callbacks fire, and the assertions
     * depend on that order.
     */
    private val events = ArrayList<String>()

    /**
     * One class serves as both load and content callback: name tags load results so the two loads
     * of the second test can be told apart, while show events carry no name.
     */
    private inner class Events(val name: String) : LoadAdCallback, AdPaidCallback {
        override fun onAdLoaded() { events += "$name loaded" }
        override fun onAdFailedToLoad(error: AdError) { events += "$name failed ${error.code}" }
        override fun onShown(ad: AdStatusHandler) { events += "shown ${ad.network}" }
        // Recorded as "paid <cpm> <priceAccuracy>", e.g. "paid 1.0 1" in the show test.
        override fun onAdRevenuePaid(ad: AdStatusHandler) { events += "paid ${ad.cpm} ${ad.priceAccuracy}" }
        override fun onShowFailed(message: String) { events += "show failed $message" }
        override fun onClicked() { events += "clicked" }
        override fun onComplete() { events += "complete" }
        override fun onClosed() { events += "closed" }
    }

    /**
     * Reads a private field by reflection through getDeclaredField, so the field must be declared
     * on the runtime class itself; used to reach the ad's adapter and then its adUnit.
     */
    private fun field(owner: Any, name: String): Any? = TestManagers.field(owner, name).get(owner)

    @Test
    fun loadsAndShowsThroughAdMob() {
        // Destructuring keeps only the manager; the initial configuration is ignored here.
        val (manager) = TestManagers.start("com.example.appopen.shows", TestManagers.settingsFor("AdMob"))
        // setup() takes the activity through create, start and resume, so it can host the
        // full-screen ad.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ad = CASAppOpen.create(manager)
        ad.contentCallback = Events("show")
        ad.loadAd(activity, false, Events("load"))
        // waitFor returns false on timeout, so assertTrue turns a missing callback into a failure
        // instead of a hang.
        assertTrue(TestManagers.waitFor { events.isNotEmpty() })
        assertEquals(listOf("load loaded"), events)
        assertTrue(ad.isAdAvailable())
        // Out of test mode the unit is the one of the manager's settings
        assertEquals("ca-app-pub-0000000000000000/1000000004", field(field(ad, "adapter")!!, "adUnit"))

        // The show events follow the load event in the same list, so the next check expects all
        // four in sequence.
        ad.show(activity)
        assertTrue(TestManagers.waitFor { "closed" in events })
        // The stand-in pays 1000 micros (0.001 USD) an impression: 1.0 per thousand, exact
        assertEquals(listOf("load loaded", "shown AdMob", "paid 1.0 1", "closed"), events)
        // The shown ad is used up
        assertFalse(ad.isAdAvailable())
        // Asserted with no wait, so the test expects the not-ready failure to reach onShowFailed
        // before show returns.
        ad.show(activity)
        assertEquals("show failed " + AdError(AdError.CODE_NOT_READY).message, events.last())
    }

    @Test
    fun loadBeforeAdapterIsReadyFails() {
        val (manager) = TestManagers.start("com.example.appopen.early", TestManagers.settingsFor("AdMob"))
        val context = RuntimeEnvironment.getApplication()
        val ad = CASAppOpen.create(manager)
        // Holds the worker so that the second load comes before the adapter is ready
        val gate = CountDownLatch(1)
        // The posted task blocks CASHandler on the latch, so both loadAd calls queue behind it;
        // without the gate the first load could finish before the second is issued.
        CASHandler.post { gate.await() }
        ad.loadAd(context, false, Events("first"))
        ad.loadAd(context, false, Events("second"))
        // Releasing the gate lets the queued loads run in order.
        gate.countDown()
        assertTrue(TestManagers.waitFor { events.size >= 2 })
        // The second load reports no fill before the first reports loaded, so its event comes
        // first in the list.
        assertEquals(listOf("second failed ${AdError.CODE_NO_FILL}", "first loaded"), events)
    }
}
