package com.cleversolutions.targetad

import android.app.Activity
import android.view.ViewGroup
import android.widget.ImageView
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.impl.BannerContainer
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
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
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val server = MockWebServer()
    private val png = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=")
    private var misses = 0
    private val loaded = HashSet<AdType>()
    private val failed = HashMap<AdType, String?>()
    private var shownCpm = -1.0
    private lateinit var manager: MediationManager
    private var mode = 0

    @Before
    fun setUp() {
        mode = CAS.settings.loadingMode
        CAS.settings.loadingMode = 5
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/missing.png" && misses++ == 0) MockResponse().setResponseCode(404)
                else MockResponse().setBody(Buffer().write(png))
        })
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The library keeps the last content it was given and its demo mode for the process
        TargetAdSdk::class.java.getDeclaredField("lastContent").apply { isAccessible = true }.set(null, null)
        TargetAdSdk.setDemoMode(false)
    }

    @After
    fun tearDown() {
        CAS.settings.loadingMode = mode
        server.shutdown()
    }

    /** Starts a manager whose settings list PSVTarget with the [image] path (none: no content) and the endless entry. */
    private fun start(case: String, image: String?) {
        val settings = TestManagers.settingsFor("PSVTarget") { json ->
            val content = if (image == null) JSONObject() else
                JSONObject().put("image", server.url(image).toString()).put("url", "https://ads.example/psv")
            json.getJSONArray("networks").getJSONObject(0).put("settings", content.toString())
            json.put("endlessPsv", 1)
        }
        manager = TestManagers.start("com.example.psv.$case", settings, activity).first
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) { loaded += type }
            override fun onAdFailedToLoad(type: AdType, error: String?) { failed[type] = error }
        })
    }

    /** Picasso hands its results on after a delay on its own thread, so the clock moves on while loading. */
    private fun waitFor(done: () -> Boolean) = TestManagers.waitFor { ShadowSystemClock.advanceBy(Duration.ofMillis(10)); done() }

    private fun load(type: AdType): String? {
        failed -= type
        loaded -= type
        if (type == AdType.Interstitial) manager.loadInterstitial() else manager.loadRewardedAd()
        assertTrue(waitFor { type in loaded || type in failed })
        return failed[type]
    }

    /** Loads and shows [type] in InterstitialAdActivity, closes it with its close control; returns the events. */
    private fun show(type: AdType): List<String> {
        assertEquals(null, load(type))
        val events = ArrayList<String>()
        val callback = object : AdCallback {
            override fun onShown(ad: AdStatusHandler) { events += "shown"; shownCpm = ad.cpm }
            override fun onShowFailed(message: String) { events += message }
            override fun onClicked() {}
            override fun onComplete() { events += "complete" }
            override fun onClosed() { events += "closed" }
        }
        if (type == AdType.Interstitial) manager.showInterstitial(activity, callback)
        else manager.showRewardedAd(activity, callback)
        assertTrue(TestManagers.waitFor { shadowOf(activity).peekNextStartedActivity() != null })
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(InterstitialAdActivity::class.java.name, intent.component!!.className)
        val ad = Robolectric.buildActivity(InterstitialAdActivity::class.java, intent).setup()
        TestManagers.waitFor { events.isNotEmpty() }
        val root = ad.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        root.getChildAt(1).performClick()
        assertTrue(ad.get().isFinishing)
        ad.pause().stop().destroy()
        TestManagers.waitFor { "closed" in events }
        return events
    }

    @Test
    fun servesBannerInterstitialAndRewarded() {
        start("ads", "/ad.png")
        val container = BannerContainer(activity, AdSize.BANNER, manager)
        activity.setContentView(container)
        container.tryLoadAd()
        assertTrue(waitFor { AdType.Banner in loaded && container.childCount > 0 })
        assertNotNull((container.getChildAt(0) as ImageView).drawable)
        assertEquals(listOf("shown", "complete", "closed"), show(AdType.Interstitial))
        // The rewarded ad completes as it closes
        assertEquals(listOf("shown", "complete", "closed"), show(AdType.Rewarded))
    }

    @Test
    fun endlessEntryUsesContentOfOtherEntry() {
        // Nothing gave content: the entry and the endless entry fail to load
        start("empty", null)
        assertEquals(AdError(AdError.CODE_NO_FILL).message, load(AdType.Interstitial))

        // The entry's image fails once; the endless entry (price 0) then fills with the entry's content
        start("endless", "/missing.png")
        assertEquals(listOf("shown", "complete", "closed"), show(AdType.Interstitial))
        assertEquals(0.0, shownCpm, 0.0)
    }
}
