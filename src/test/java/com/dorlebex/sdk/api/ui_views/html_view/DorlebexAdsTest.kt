/*
 * Tests Dorlebex banner, interstitial and rewarded ads through a manager with manual loading, with
 * the library's configuration served by a loopback MockWebServer whose address goes into
 * DorlebexSDK.SERVER_PROPERTY for the whole class. Since the WebView runs no script, each test
 * calls the HtmlView's bridge methods itself in the page's place, and checks what the Kotlin side
 * asked of the page through the WebView shadow's last evaluated JavaScript. setUp clears the
 * per-type views HtmlManager keeps for the process, and start lets an earlier attempt of the
 * registered adapter settle before starting a new manager.
 */
package com.dorlebex.sdk.api.ui_views.html_view

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Looper
import android.webkit.WebSettings
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.internal.impl.BannerContainer
import com.cleversolutions.internal.services.AdapterRegistry
import com.cleversolutions.testing.TestManagers
import com.dorlebex.sdk.api.DorlebexSDK
import com.dorlebex.sdk.api.InterstitialController.AdType2
import com.dorlebex.sdk.api.general.OrientationLockDialog
import com.dorlebex.sdk.api.ui_views.new_dorlebex_banner.DorlebexBannerView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetAddress
import java.time.Duration

/**
 * Dorlebex ads through the manager, with the library's configuration from stubs/server/dorlebex.
 * A WebView runs no script here, so each test plays the page's part through the HtmlView's bridge.
 */
@RunWith(RobolectricTestRunner::class)
class DorlebexAdsTest {
    /**
     * Class-wide state: one server for all tests, set up once before them and stopped after all of
     * them.
     */
    companion object {
        private val server = MockWebServer()

        @BeforeClass @JvmStatic
        fun serve() {
            // Only one response is queued, so the configuration is expected to be fetched once for
            // the class.
            server.enqueue(MockResponse().setBody(File("stubs/server/dorlebex/config.json").readText()))
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            // Set before any test starts a manager, so the library's first initialization reads
            // from this server.
            System.setProperty(DorlebexSDK.SERVER_PROPERTY, server.url("/").toString())
        }

        @AfterClass @JvmStatic
        fun stop() {
            // Cleared so later test classes don't get the address of a server that is about to
            // stop.
            System.clearProperty(DorlebexSDK.SERVER_PROPERTY)
            server.shutdown()
        }
    }

    /**
     * Page URLs on the same server, compared with the url each HtmlView holds.
     */
    private fun page(name: String) = server.url("/dorlebex/$name").toString()

    @get:Rule val manual = TestManagers.manualLoading()

    @Before
    fun setUp() {
        // The pages' views are kept per type for the process; each test starts without them.
        HtmlManager.defaultView = null
        // Without clearing, a view left by an earlier test would satisfy the waits for a page URL
        // at once.
        HtmlManager.interstitialView = null
        HtmlManager.rewardedView = null
    }

    private fun start(id: String, activity: Activity? = null): MediationManager {
        // A manager of an earlier test may have tried the default server; this one answers.
        AdapterRegistry.instance.getAdapter("Dorlebex")?.let {
            // Waits until the adapter's state leaves 2; a state of 3 is then put back to 1 so this
            // manager's start does not keep an earlier test's outcome.
            TestManagers.waitFor { it.state != 2 }
            if (it.state == 3) it.state = 1
        }
        val manager = TestManagers.start(id, TestManagers.settingsFor("Dorlebex"), activity).first
        // Ads are requested only after the library reports it is initialised.
        assertTrue(TestManagers.waitFor { DorlebexSDK.isInitialised() })
        return manager
    }

    @Test
    fun bannerLoadsItsPageShowsAndCloses() {
        // Built on the application context, not an activity, and loaded explicitly since loading
        // is manual.
        val container = BannerContainer(RuntimeEnvironment.getApplication(), AdSize.BANNER, start("com.example.dorlebex.banner"))
        var loaded = 0
        container.setListener(object : BannerContainer.Listener {
            override fun onBannerLoaded(view: BannerContainer) { loaded++ }
            override fun onBannerFailed(view: BannerContainer, error: AdError) {}
        })
        container.tryLoadAd()
        // The banner request has created the default view once it points at banner.html.
        assertTrue(TestManagers.waitFor { HtmlManager.defaultView?.url == page("banner.html") })
        val html = HtmlManager.defaultView
        val web = shadowOf(html.webView)
        TestManagers.idle()
        // No load is reported before the page answers.
        assertEquals(0, loaded)
        // A secure ad page loads no plain-HTTP content
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, html.webView.settings.mixedContentMode)
        // The page: ready, then alive on the presenter's check(); loadBanner() is asked for only then
        html.onViewReady()
        TestManagers.idle()
        // Being ready alone doesn't make the presenter ask for loadBanner().
        assertFalse(web.lastEvaluatedJavascript.orEmpty().startsWith("javascript:loadBanner("))
        // Two seconds of main-looper time let the presenter's delayed check() call run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("javascript:check()", web.lastEvaluatedJavascript)
        // The "alive" answer is what releases the loadBanner() request.
        html.onInvokeUrlResponse("alive")
        TestManagers.idle()
        assertTrue(web.lastEvaluatedJavascript.startsWith("javascript:loadBanner("))
        // and its answer to loadBanner()
        html.invokeJavaBannerLoad(true, "")
        assertTrue(TestManagers.waitFor { loaded == 1 })
        val banner = container.getChildAt(0) as DorlebexBannerView
        // Loaded but not yet showing: showing waits for the page to confirm showBanner().
        assertFalse(banner.isShowing)
        assertEquals("javascript:showBanner();", web.lastEvaluatedJavascript)
        // A rotation before the page confirms the show leaves the page off screen
        banner.dispatchConfigurationChanged(Configuration(banner.resources.configuration))
        assertEquals(null, html.parent)
        // The page asks for a stored parameter: its callback gets the key and the value
        html.getLocalParameter("key", "onValue")
        TestManagers.idle()
        // The key isn't stored, so the callback gets the text "null" as its value.
        assertEquals("javascript:onValue(\"key\",\"null\"  );", web.lastEvaluatedJavascript)
        html.invokeJavaBannerShow(true, "")
        assertTrue(TestManagers.waitFor { banner.isShowing })
        // The HtmlView sits in a wrapper whose parent is the banner view.
        assertTrue(html.parent?.parent === banner)
        html.onInvokeCloseClick()
        assertTrue(TestManagers.waitFor { !banner.isShowing })
    }

    /**
     * Shared body of both full-screen tests; rewarded picks the type, the page and the readiness
     * check.
     */
    private fun showsAndCloses(id: String, rewarded: Boolean) {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = start(id, activity)
        val type = if (rewarded) AdType2.REWARDED_VIDEO else AdType2.INTERSTITIAL
        if (rewarded) manager.loadRewardedAd() else manager.loadInterstitial()
        val url = page(if (rewarded) "rewarded.html" else "interstitial.html")
        assertTrue(TestManagers.waitFor { HtmlManager.takeView(null, type)?.url == url })
        val html = HtmlManager.takeView(null, type)
        val ready = { if (rewarded) manager.isRewardedAdReady else manager.isInterstitialReady }
        TestManagers.idle()
        // The manager reports no ready ad before the page says it is ready.
        assertFalse(ready())
        html.onViewReady() // the page
        assertTrue(TestManagers.waitFor(done = ready))
        val events = TestManagers.show(manager, activity, if (rewarded) AdType.Rewarded else AdType.Interstitial).events
        assertTrue(TestManagers.waitFor { events.isNotEmpty() })
        val dialog = ShadowDialog.getLatestDialog()
        // The ad shows in an OrientationLockDialog whose decor view is the HtmlView's root view.
        assertTrue(dialog is OrientationLockDialog && dialog.isShowing && html.rootView === dialog.window!!.decorView)
        // The screen keeps its orientation while the ad is open
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.requestedOrientation)
        // The rewarded page reports the reward before closing; both types expect "complete" before
        // "closed".
        if (rewarded) html.onRewarded()
        html.onInvokeCloseClick()
        assertTrue(TestManagers.waitFor { "closed" in events })
        assertEquals(listOf("shown", "complete", "closed"), events)
        // Closing the ad also dismisses its dialog.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun interstitialShowsInTheDialogAndCloses() = showsAndCloses("com.example.dorlebex.interstitial", false)

    @Test
    fun rewardedShowsInTheDialogRewardsAndCloses() = showsAndCloses("com.example.dorlebex.rewarded", true)
}
