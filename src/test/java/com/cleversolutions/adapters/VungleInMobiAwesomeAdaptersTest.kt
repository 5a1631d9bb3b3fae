package com.cleversolutions.adapters

import android.app.Activity
import android.view.ViewGroup
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.impl.BannerContainer
import com.cleversolutions.testing.TestManagers
import com.inmobi.ads.InMobiAdRequestStatus.StatusCode
import com.inmobi.ads.InMobiBanner
import com.inmobi.sdk.InMobiSdk
import com.vungle.warren.Vungle
import com.vungle.warren.VungleBanner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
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
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val loaded = HashSet<AdType>()
    private val failed = HashMap<AdType, String?>()
    private lateinit var manager: MediationManager
    private var mode = 0
    private val noFill = AdError(AdError.CODE_NO_FILL).message
    private val noConnection = AdError(AdError.CODE_NO_CONNECTION).message
    private val shownAndClosed = listOf("shown", "complete", "closed")

    @Before
    fun manualLoading() {
        mode = CAS.settings.loadingMode
        CAS.settings.loadingMode = 5
    }

    @After
    fun restore() {
        CAS.settings.loadingMode = mode
    }

    private fun start(case: String, net: String, label: String = "") {
        val settings = TestManagers.settingsFor(net) { it.getJSONArray("networks").getJSONObject(0).put("label", label) }
        manager = TestManagers.start("com.example.adapters.b.$case", settings, activity).first
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) { loaded += type }
            override fun onAdFailedToLoad(type: AdType, error: String?) { failed[type] = error }
        })
    }

    /** Loads [type]; null when the manager reports it loaded, else the manager's error. */
    private fun load(type: AdType): String? {
        loaded -= type
        failed -= type
        if (type == AdType.Interstitial) manager.loadInterstitial() else manager.loadRewardedAd()
        assertTrue(TestManagers.waitFor { type in loaded || type in failed })
        return failed[type]
    }

    /** Loads a banner into a container on screen; returns the view the agent attached. */
    private fun banner(): ViewGroup {
        val container = BannerContainer(activity, AdSize.BANNER, manager)
        activity.setContentView(container)
        container.tryLoadAd()
        assertTrue(TestManagers.waitFor { AdType.Banner in loaded && container.childCount > 0 })
        return container.getChildAt(0) as ViewGroup
    }

    /** Loads and shows [type]; returns the callback events in order. */
    private fun show(type: AdType): List<String> {
        assertEquals(null, load(type))
        val events = ArrayList<String>()
        val callback = object : AdCallback {
            override fun onShown(ad: AdStatusHandler) { events += "shown" }
            override fun onShowFailed(message: String) { events += message }
            override fun onClicked() {}
            override fun onComplete() { events += "complete" }
            override fun onClosed() { events += "closed" }
        }
        if (type == AdType.Interstitial) manager.showInterstitial(activity, callback)
        else manager.showRewardedAd(activity, callback)
        TestManagers.waitFor { events.size >= 3 || events.size == 1 && events[0] != "shown" }
        return events
    }

    @Test
    fun vungle() {
        start("vungle", "Vungle")
        // The banner is rendered into the agent's container when it is attached
        assertTrue(banner().getChildAt(0) is VungleBanner)
        assertEquals(shownAndClosed, show(AdType.Interstitial))
        assertEquals(shownAndClosed, show(AdType.Rewarded))
        Vungle.failNextLoad(1)
        assertEquals(noFill, load(AdType.Interstitial))
        // 20: the connection was lost
        Vungle.failNextLoad(20)
        assertEquals(noConnection, load(AdType.Rewarded))
    }

    @Test
    fun inMobi() {
        start("inmobi", "InMobi")
        assertTrue(banner().getChildAt(0) is InMobiBanner)
        assertEquals(shownAndClosed, show(AdType.Interstitial))
        assertEquals(shownAndClosed, show(AdType.Rewarded))
        InMobiSdk.failNextLoad(StatusCode.NO_FILL)
        assertEquals(noFill, load(AdType.Interstitial))
        InMobiSdk.failNextLoad(StatusCode.REQUEST_TIMED_OUT)
        assertEquals(noConnection, load(AdType.Rewarded))

        // A "Bidding" entry bids with the price of a preloaded ad; the won bid is loaded and shown
        start("inmobi.bidding", "InMobi", "Bidding")
        assertEquals(shownAndClosed, show(AdType.Interstitial))
    }

    @Test
    fun superAwesome() {
        start("awesome", "SuperAwesome")
        assertTrue(banner() is SABannerAd)
        assertEquals(shownAndClosed, show(AdType.Interstitial))
        assertEquals(shownAndClosed, show(AdType.Rewarded))
        AwesomeAds.failNextLoad(SAEvent.adEmpty)
        assertEquals(noFill, load(AdType.Rewarded))

        // The "Video" entry serves its interstitial as a video ad
        start("awesome.video", "SuperAwesome", "Video")
        assertEquals(null, load(AdType.Interstitial))
        assertTrue(SAVideoAd.hasAdAvailable(30003))
        assertEquals(shownAndClosed, show(AdType.Interstitial))
    }
}
