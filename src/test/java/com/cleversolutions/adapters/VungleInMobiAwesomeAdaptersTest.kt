package com.cleversolutions.adapters

import android.app.Activity
import android.view.ViewGroup
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.impl.BannerContainer
import com.cleversolutions.testing.TestManagers
import com.inmobi.ads.InMobiAdRequestStatus.StatusCode
import com.inmobi.ads.InMobiBanner
import com.inmobi.sdk.InMobiSdk
import com.vungle.warren.Vungle
import com.vungle.warren.VungleBanner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.superawesome.sdk.publisher.AwesomeAds
import tv.superawesome.sdk.publisher.SABannerAd
import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAVideoAd

/**
 * Issue 10 for Vungle, InMobi and SuperAwesome: with settings that list the network, each format
 * loads through the SDK stand-in up to the manager's load event, fullscreen ads show and close, the
 * banner view is attached, and a stand-in failure reaches the manager as the agent's code.
 * Loading is manual, so only the test's own calls load.
 */
@RunWith(RobolectricTestRunner::class)
class VungleInMobiAwesomeAdaptersTest {
    @get:Rule val manual = TestManagers.manualLoading()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private lateinit var manager: MediationManager
    private lateinit var loads: TestManagers.Loads
    private val noFill = AdError(AdError.CODE_NO_FILL).message
    private val noConnection = AdError(AdError.CODE_NO_CONNECTION).message
    private val shownAndClosed = listOf("shown", "complete", "closed")

    private fun start(case: String, net: String, label: String = "") {
        // The label goes on the first networks entry and is empty by default.
        val settings = TestManagers.settingsFor(net) { it.getJSONArray("networks").getJSONObject(0).put("label", label) }
        manager = TestManagers.start("com.example.adapters.b.$case", settings, activity).first
        loads = TestManagers.Loads(manager)
    }

    private fun load(type: AdType) = loads.load(type)

    /** Loads a banner into a container on screen; returns the view the agent attached. */
    private fun banner() = loads.banner(activity).getChildAt(0) as ViewGroup

    /** Loads and shows [type]; returns the callback events in order. */
    private fun show(type: AdType): List<String> {
        // A show is only tried after its load reports no error.
        assertEquals(null, load(type))
        return TestManagers.show(manager, activity, type).apply { ended() }.events
    }

    @Test
    fun vungle() {
        start("vungle", "Vungle")
        // The banner is rendered into the agent's container when it is attached
        assertTrue(banner().getChildAt(0) is VungleBanner)
        assertEquals(shownAndClosed, show(AdType.Interstitial))
        assertEquals(shownAndClosed, show(AdType.Rewarded))
        Vungle.failNextLoad(1)
        // Code 1 is expected to come out as no fill.
        assertEquals(noFill, load(AdType.Interstitial))
        // 20: the connection was lost
        Vungle.failNextLoad(20)
        assertEquals(noConnection, load(AdType.Rewarded))
    }

    @Test
    fun inMobi() {
        start("inmobi", "InMobi")
        // first sits in the agent's view, which sits in the BannerContainer, hence parent.parent
        // below.
        val first = banner().getChildAt(0)
        assertTrue(first is InMobiBanner)
        // The next banner takes its place: the first agent is disposed and destroys its banner
        (first.parent.parent as BannerContainer).loadNextAd()
        // An emptied banner shows that the first agent destroyed it.
        assertTrue(TestManagers.waitFor { (first as InMobiBanner).childCount == 0 })
        assertEquals(shownAndClosed, show(AdType.Interstitial))
        assertEquals(shownAndClosed, show(AdType.Rewarded))
        InMobiSdk.failNextLoad(StatusCode.NO_FILL)
        assertEquals(noFill, load(AdType.Interstitial))
        // A timed-out request counts as a lost connection.
        InMobiSdk.failNextLoad(StatusCode.REQUEST_TIMED_OUT)
        assertEquals(noConnection, load(AdType.Rewarded))
    }

    @Test
    fun superAwesome() {
        start("awesome", "SuperAwesome")
        assertTrue(banner() is SABannerAd)
        assertEquals(shownAndClosed, show(AdType.Interstitial))
        assertEquals(shownAndClosed, show(AdType.Rewarded))
        AwesomeAds.failNextLoad(SAEvent.adEmpty)
        assertEquals(noFill, load(AdType.Rewarded))

        // Another manager's interstitial zone (30005, no fill) loads at once with this one's: the
        // agent that set the SDK's shared listener last takes only its own zone's answer
        val other = TestManagers.start("com.example.adapters.b.awesome.zone", TestManagers.settingsFor("SuperAwesome") {
            it.getJSONArray("networks").getJSONObject(0).put("settings", "{\"inter_Id\":30005}") }, activity).first
        // Clears this manager's earlier interstitial results so the waits below see only this
        // round.
        loads.loaded -= AdType.Interstitial
        loads.failed -= AdType.Interstitial
        // The next answer, meant for the other manager's zone, is no fill.
        AwesomeAds.failNextLoad(SAEvent.adEmpty)
        // The other manager asks first, so this manager's agent sets the shared listener last.
        other.loadInterstitial()
        manager.loadInterstitial()
        // The library's thread hands both requests to the SDK before it answers either
        shadowOf(CASHandler.handler.looper).idle()
        // This manager loads and gets no failure, so the other zone's no fill did not reach it.
        assertTrue(TestManagers.waitFor { AdType.Interstitial in loads.loaded })
        assertEquals(null, loads.failed[AdType.Interstitial])

        // The "Video" entry serves its interstitial as a video ad
        start("awesome.video", "SuperAwesome", "Video")
        assertEquals(null, load(AdType.Interstitial))
        assertTrue(SAVideoAd.hasAdAvailable(30003))
    }
}
