package com.cleversolutions.targetad

import android.app.Activity
import android.view.ViewGroup
import android.widget.ImageView
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.targetad.views.InterstitialAdActivity
import com.cleversolutions.testing.TestManagers
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.time.Duration
import java.util.Base64

/**
 * Issue 11: the PSVTarget network serves its image ad as a banner view and in InterstitialAdActivity,
 * and the endless entry takes the content the network's other entry gave. The image comes from a
 * loopback server; "/missing.png" answers 404 once. Loading is manual.
 */
@RunWith(RobolectricTestRunner::class)
class PSVTargetTest {
    /**
     * Formats load only when loads.load or loads.banner asks for them.
     */
    @get:Rule val manual = TestManagers.manualLoading()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val server = MockWebServer()
    /**
     * Image bytes served for every request except the first "/missing.png".
     */
    private val png = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=")
    /**
     * Counts requests for "/missing.png". Only the first one, when the count is still 0, gets 404.
     */
    private var misses = 0
    private lateinit var manager: MediationManager
    private lateinit var loads: TestManagers.Loads

    @Before
    fun setUp() {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/missing.png" && misses++ == 0) MockResponse().setResponseCode(404)
                else MockResponse().setBody(Buffer().write(png))
        })
        // Binds to loopback; port 0 takes any free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The library keeps the last content it was given and its demo mode for the process
        TestManagers.field(TargetAdSdk, "lastContent").set(TargetAdSdk, null)
        // Demo mode is set back to off for each test.
        TargetAdSdk.setDemoMode(false)
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /** Starts a manager whose settings list PSVTarget with the [image] path (none: no content) and the endless entry. */
    private fun start(case: String, image: String?) {
        val settings = TestManagers.settingsFor("PSVTarget") { json ->
            val content = if (image == null) JSONObject() else
                JSONObject().put("image", server.url(image).toString()).put("url", "https://ads.example/psv")
            // The network's settings field holds JSON as a string. An empty object gives the
            // network no content.
            json.getJSONArray("networks").getJSONObject(0).put("settings", content.toString())
            json.put("endlessPsv", 1)
        }
        manager = TestManagers.start("com.example.psv.$case", settings, activity).first
        // Picasso hands its results on after a delay on its own thread, so the clock moves on while loading.
        loads = TestManagers.Loads(manager, Duration.ofMillis(10))
    }

    /** Loads and shows [type] in InterstitialAdActivity, closes it with its close control; returns the show. */
    private fun show(type: AdType): TestManagers.Shows {
        // null means the format loaded; otherwise the error message is returned.
        assertEquals(null, loads.load(type))
        val shows = TestManagers.show(manager, activity, type)
        // Waited for because the ad activity's start may come after show returns.
        assertTrue(TestManagers.waitFor { shadowOf(activity).peekNextStartedActivity() != null })
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(InterstitialAdActivity::class.java.name, intent.component!!.className)
        // Robolectric records started activities without launching them, so the intent is built
        // into an activity here.
        val ad = Robolectric.buildActivity(InterstitialAdActivity::class.java, intent).setup()
        TestManagers.waitFor { shows.events.isNotEmpty() }
        val root = ad.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // Child 1 of the root is the close control.
        root.getChildAt(1).performClick()
        assertTrue(ad.get().isFinishing)
        // Robolectric doesn't move a finishing activity through the rest of its lifecycle, so the
        // test does.
        ad.pause().stop().destroy()
        shows.ended()
        return shows
    }

    @Test
    fun servesBannerInterstitialAndRewarded() {
        start("ads", "/ad.png")
        // A drawable shows the served image was fetched and decoded.
        assertNotNull((loads.banner(activity).getChildAt(0) as ImageView).drawable)
        assertEquals(listOf("shown", "complete", "closed"), show(AdType.Interstitial).events)
        // The rewarded ad completes as it closes
        assertEquals(listOf("shown", "complete", "closed"), show(AdType.Rewarded).events)
    }

    @Test
    fun endlessEntryUsesContentOfOtherEntry() {
        // Nothing gave content: the entry and the endless entry fail to load
        start("empty", null)
        assertEquals(AdError(AdError.CODE_NO_FILL).message, loads.load(AdType.Interstitial))

        // The entry's image fails once; the endless entry (price 0) then fills with the entry's content
        start("endless", "/missing.png")
        val shows = show(AdType.Interstitial)
        assertEquals(listOf("shown", "complete", "closed"), shows.events)
        // The endless entry's price is 0, so the shown ad reports a CPM of 0.
        assertEquals(0.0, shows.ad!!.cpm, 0.0)
    }
}
