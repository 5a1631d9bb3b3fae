/*
 * Drives interstitial, rewarded, return-to-app and last-page ads through a manager and checks the
 * callbacks each show sends, in order. Recorder collects show and revenue callbacks, and loads()
 * collects load events. The tests compare these lists with the expected sequences. The last-shown
 * time, the analytics tracker's flags, CAS.settings and the analytics handler are shared across
 * tests, so setUp and tearDown put them back around each test. Reflection sets private fields,
 * such as the tracker flags and the return trigger's cooldown, to build a case without waiting for
 * it.
 */
package com.cleversolutions.internal.content

import android.app.Activity
import android.os.Bundle
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.internal.services.AdsCore
import com.cleversolutions.testing.TestManagers
import com.google.android.gms.ads.MobileAds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Interstitial, rewarded, return-to-app and last-page ads through the manager and the AdMob stand-in. */
@RunWith(RobolectricTestRunner::class)
class FullscreenAdsTest {

    /** Records the show callbacks as "shown:<type>:<network>", "paid:<cpm>", "complete", "closed", "failed:<message>". */
    class Recorder : TestManagers.Shows(), AdPaidCallback {
        /**
         * Each shown ad is recorded with its type and network, so a fallback or waterfall step
         * shows up in the string.
         */
        override fun onShown(ad: AdStatusHandler) { events += "shown:${ad.adType}:${ad.network}" }
        override fun onAdRevenuePaid(ad: AdStatusHandler) { events += "paid:${ad.cpm}" }
    }

    /** Resumed after the manager starts, as an app's activity is. */
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /**
     * Clearing the last-shown time keeps an earlier test's interstitial interval from refusing the
     * first show.
     */
    @Before
    fun setUp() {
        FullscreenContent.lastShownTime.set(0L)
    }

    /**
     * The flags are read once when the test class is built and are restored after each test.
     */
    private val trackerFlags = TestManagers.field(AdsCore.analyticsTracker, "flags")
    private val flagsBefore = trackerFlags.get(AdsCore.analyticsTracker)

    @After
    fun tearDown() {
        trackerFlags.set(AdsCore.analyticsTracker, flagsBefore)
        // CAS.settings is shared by every manager, so the values these tests change are put back.
        CAS.settings.interstitialInterval = 0
        CAS.settings.allowInterstitialAdsWhenVideoCostAreLower = true
        CASAnalytics.handler = null
    }

    /**
     * Load results are appended in arrival order, so tests can check their sequence and count.
     */
    private fun loads(manager: com.cleversolutions.ads.MediationManager) = ArrayList<String>().also { list ->
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) { list += "loaded:$type" }
            override fun onAdFailedToLoad(type: AdType, error: String?) { list += "failed:$type:$error" }
        })
    }

    @Test
    fun interstitialShowsInOrderThenWaitsInterval() {
        val analytics = ArrayList<String>()
        CASAnalytics.handler = object : CASAnalytics.Handler {
            // Each analytics event is recorded as name, ad source and value.
            override fun log(eventName: String, content: Bundle) { analytics += "$eventName:${content.getString("ad_source")}:${content.getDouble("value")}" }
        }
        // The tracker takes the settings' flags once per process: let these settings decide
        trackerFlags.set(AdsCore.analyticsTracker, 4)
        // An interval of 100 makes the second show come too early.
        val (manager, _) = TestManagers.start("com.example.fullscreen.inter", TestManagers.settingsFor("AdMob") {
            it.getJSONObject("displayOptions").put("interstitialInterval", 100)
            it.getJSONObject("trackingOptions").put("analyticsFlags", 0x80) // impressions only
        })
        manager.loadInterstitial()
        assertTrue(TestManagers.waitFor { manager.isInterstitialReady })
        // Depth and revenue are read before the show so that the assertions check only this show's
        // increase.
        val depth = AdsCore.impressionDepth
        val revenue = AdsCore.impressionRevenue
        val first = Recorder()
        manager.showInterstitial(activity, first)
        assertTrue(first.ended())
        // The stand-in pays 1000 micros: 0.001 per impression, a cpm of 1
        assertEquals(listOf("shown:Interstitial:AdMob", "paid:1.0", "complete", "closed"), first.events)
        assertEquals(depth + 1, AdsCore.impressionDepth)
        // impressionRevenue adds up raw micros, so it rises by 1000.
        assertEquals(revenue + 1000, AdsCore.impressionRevenue)
        assertEquals(listOf("${CASAnalytics.eventNameForImpressions}:AdMob:0.001"), analytics)

        val second = Recorder()
        manager.showInterstitial(activity, second)
        assertTrue(second.ended())
        // The second show falls inside the 100 interval and fails without showing.
        assertEquals(listOf("failed:" + AdError(AdError.CODE_INTERVAL_NOT_YET_PASSED).message), second.events)
    }

    @Test
    fun rewardedCompletesAndFallsBackToInterstitial() {
        val (manager, _) = TestManagers.start("com.example.fullscreen.rewarded", TestManagers.settingsFor("AdMob"))
        val loads = loads(manager)
        manager.loadInterstitial()
        manager.loadRewardedAd()
        assertTrue(TestManagers.waitFor { loads.containsAll(listOf("loaded:Interstitial", "loaded:Rewarded")) })
        MobileAds.failNextLoad(3) // the rewarded reload after the show
        val rewarded = Recorder()
        val again = Recorder()
        // The second show is called while the first is still on screen, so it gets
        // already-displayed.
        manager.showRewardedAd(activity, rewarded)
        manager.showRewardedAd(activity, again)
        assertTrue(rewarded.ended())
        assertEquals(listOf("shown:Rewarded:AdMob", "paid:1.0", "complete", "closed"), rewarded.events)
        assertEquals(listOf("failed:" + AdError(AdError.CODE_ALREADY_DISPLAYED).message), again.events)
        // The reload after the show fails because of the failure queued before it.
        assertTrue(TestManagers.waitFor { loads.any { it.startsWith("failed:Rewarded") } })

        // No rewarded ad: a ready interstitial takes its place when allowed
        assertTrue(manager.isRewardedAdReady)
        // The rewarded ad is gone, but readiness held above because a ready interstitial may stand
        // in for it.
        val fallback = Recorder()
        manager.showRewardedAd(activity, fallback)
        assertTrue(fallback.ended())
        assertEquals("shown:Interstitial:AdMob", fallback.events.first())

        // Once the fallback is disallowed, a ready interstitial no longer makes the rewarded
        // format ready.
        CAS.settings.allowInterstitialAdsWhenVideoCostAreLower = false
        assertTrue(TestManagers.waitFor { manager.isInterstitialReady })
        assertFalse(manager.isRewardedAdReady)
        val refused = Recorder()
        manager.showRewardedAd(activity, refused)
        assertTrue(refused.ended())
        // Only a single failure is expected, whatever its message.
        assertTrue(refused.events.single().startsWith("failed:"))
    }

    @Test
    fun disabledFormatThenFailedLoadRetries() {
        val (manager, _) = TestManagers.start("com.example.fullscreen.retry", TestManagers.settingsFor("AdMob")) {
            // Only banners are enabled, so the first interstitial load reports the manager as
            // disabled.
            it.withAdTypes(AdType.Banner)
        }
        val loads = loads(manager)
        manager.loadInterstitial()
        assertTrue(TestManagers.waitFor { loads.isNotEmpty() })
        assertEquals("failed:Interstitial:" + AdError(AdError.CODE_MANAGER_IS_DISABLED).message, loads[0])

        MobileAds.failNextLoad(3)
        manager.setEnabled(AdType.Interstitial, true)
        manager.loadInterstitial()
        // Enabling the format and loading again meets the queued AdMob failure.
        assertTrue(TestManagers.waitFor { loads.size == 2 })
        assertTrue(loads[1].startsWith("failed:Interstitial"))
        assertFalse(manager.isInterstitialReady)
        // The automatic retry loads it, with no new call
        assertTrue(TestManagers.waitFor(step = Duration.ofMillis(500)) { "loaded:Interstitial" in loads })
        assertTrue(manager.isInterstitialReady)
        // Three events (disabled, failed, loaded) show that the retry succeeded the first time.
        assertEquals(3, loads.size)
        // Disabling the format drops the loaded interstitial.
        manager.setEnabled(AdType.Interstitial, false)
        assertTrue(TestManagers.waitFor { !manager.isInterstitialReady })
    }

    @Test
    fun failedNetworkPassesToNextOfWaterfall() {
        // The first AdMob load is failed before the manager starts, so the interstitial has to
        // come from UnityAds, next in the list.
        MobileAds.failNextLoad(3)
        val (manager, _) = TestManagers.start("com.example.fullscreen.waterfall", TestManagers.settingsFor("AdMob", "UnityAds")) {
            it.withAdTypes(AdType.Interstitial)
        }
        // No load call is made here; the manager loads the enabled format on its own.
        assertTrue(TestManagers.waitFor { manager.isInterstitialReady })
        val callback = Recorder()
        manager.showInterstitial(activity, callback)
        assertTrue(callback.ended())
        assertEquals("shown:Interstitial:UnityAds", callback.events.first())
    }

    @Test
    fun lastPageShowsWhenNothingLoaded() {
        // The settings list no networks, so only the last-page content makes the interstitial
        // ready.
        val (manager, _) = TestManagers.start("com.example.fullscreen.lastpage", TestManagers.settingsFor())
        manager.lastPageAdContent = LastPageAdContent("Title", "Text", "https://ads.example", "", "")
        assertTrue(manager.isInterstitialReady)
        val callback = Recorder()
        manager.showInterstitial(activity, callback)
        assertTrue(TestManagers.waitFor { callback.events.isNotEmpty() })
        assertEquals("shown:Interstitial:LastPage", callback.events[0])
        // Dismissing the dialog closes the ad, so "closed" comes last.
        ShadowDialog.getLatestDialog().dismiss()
        assertTrue(callback.ended())
        assertEquals("closed", callback.events.last())
    }

    @Test
    fun returnAdShowsOnResumeAfterPause() {
        val (manager, _) = TestManagers.start("com.example.fullscreen.returnad", TestManagers.settingsFor("AdMob"))
        val callback = Recorder()
        // The return ad reports to this callback instead of to a show call.
        manager.enableAppReturnAds(callback)
        manager.loadInterstitial()
        assertTrue(TestManagers.waitFor { manager.isInterstitialReady })
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        controller.pause()
        // A pause counts after 2 seconds; the pause starts a 10 second cooldown
        assertTrue(TestManagers.waitFor(step = Duration.ofSeconds(1)) { AdsCore.activityTracker.wasPaused })
        val paused = Recorder()
        // While an activity is counted as paused, a show fails with app-is-paused.
        manager.showInterstitial(controller.get(), paused)
        assertTrue(paused.ended())
        assertEquals(listOf("failed:" + AdError(AdError.CODE_APP_IS_PAUSED).message), paused.events)
        // The cooldown is in wall-clock millis: let its 10 seconds pass
        val trigger = AdsCore.returnAdTrigger!!
        // Moving cooldownEnd back 10,000 ms ends the cooldown without sleeping.
        TestManagers.field(trigger, "cooldownEnd").run { set(trigger, getLong(trigger) - 10_000L) }
        // Nothing is shown while the app stays paused.
        assertTrue(callback.events.isEmpty())
        // Resuming after the cooldown shows the loaded interstitial as the return ad.
        controller.resume()
        assertTrue(callback.ended())
        assertEquals("shown:Interstitial:AdMob", callback.events[0])
        assertEquals("closed", callback.events.last())
    }
}
