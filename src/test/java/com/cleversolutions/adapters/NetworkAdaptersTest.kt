package com.cleversolutions.adapters

import android.app.Activity
import android.view.View
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdView
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.internal.impl.BannerContainer
import com.cleversolutions.testing.TestManagers
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.NativeAdView
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Issue 10: with settings that list a network, its adapter serves each format through the SDK
 * stand-in up to the manager's events, and maps a stand-in failure onto the manager's error.
 * Loading is manual, so only the test's own calls load.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkAdaptersTest {
    /**
     * Stops automatic loads, so each load the test counts is one it asked for.
     */
    @get:Rule val manual = TestManagers.manualLoading()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private lateinit var manager: MediationManager
    private lateinit var loads: TestManagers.Loads

    /**
     * Starts a manager whose settings list [net] only (app-level ids too, so no other SDK starts),
     * its entry replaced by [entry] when given.
     */
    private fun start(case: String, net: String, entry: JSONObject? = null) {
        // Keeps only [net]'s networkSettings entry. If it has none, opt gives null and put then
        // removes the key.
        val settings = TestManagers.settingsFor(net) { json ->
            json.put("networkSettings", JSONObject().put(net, json.getJSONObject("networkSettings").opt(net)))
            // The given entry replaces the first network, forced to [net] at level 0.
            entry?.let { json.getJSONArray("networks").put(0, it.put("net", net).put("lvl", 0)) }
        }
        manager = TestManagers.start("com.example.adapters.$case", settings, activity).first
        loads = TestManagers.Loads(manager)
    }

    private fun load(type: AdType) = loads.load(type)

    /** Loads every fullscreen format and a banner into a container on screen; returns the banner view. */
    private fun loadAll(fullscreen: Boolean = true): View {
        // A null from load means the format loaded with no error message.
        if (fullscreen) for (type in listOf(AdType.Interstitial, AdType.Rewarded)) assertEquals(null, load(type))
        // The container's first child is the view the adapter attached.
        return loads.banner(activity).getChildAt(0)
    }

    /** Shows [type]; returns the callback events in order. */
    private fun show(type: AdType) = TestManagers.show(manager, activity, type).apply { ended() }.events

    private val shownCompleteClosed = listOf("shown", "complete", "closed")

    @Test
    fun adMob() {
        start("admob", "AdMob")
        assertTrue(loadAll() is AdView)
        assertEquals(shownCompleteClosed, show(AdType.Interstitial))
        // Code 2 (network error) maps onto No connection
        MobileAds.failNextLoad(2)
        // Only the next load fails, and the error is compared by the message of the mapped code.
        assertEquals(AdError(AdError.CODE_NO_CONNECTION).message, load(AdType.Interstitial))

        // The "Native" entry renders a native ad as the banner
        start("admob.native", "AdMob", JSONObject().put("label", "Native").put("settings", "{\"banner_Id\":\"n1\"}"))
        // This entry sets only a banner id, so the fullscreen formats are not loaded.
        assertTrue(loadAll(fullscreen = false) is NativeAdView)
    }

    @Test
    fun adColony() {
        start("adcolony", "AdColony")
        assertTrue(loadAll() is AdColonyAdView)
        assertEquals(shownCompleteClosed, show(AdType.Rewarded))
        // A banner zone asked for a fullscreen ad is a configuration error
        AdColony.failNextLoad(1, true)
        assertEquals(AdError(AdError.CODE_CONFIGURATION_ERROR).message, load(AdType.Rewarded))
    }

    @Test
    fun ironSource() {
        start("ironsource", "IronSource")
        val banner = loadAll()
        assertTrue(banner is IronSourceBannerLayout)
        // 509: no fill for the next banner. Its failed layout frees the banner slot, so the agent's
        // request after the failure's 5 s delay fills
        val container = banner.parent as BannerContainer
        IronSource.failNextLoad(509)
        container.loadNextAd()
        // Waits for the failure event before asking again.
        assertTrue(TestManagers.waitFor { AdType.Banner in loads.failed })
        // Lets the failure's 5 s delay pass, since a request before it would not fill.
        Thread.sleep(5_000)
        container.loadNextAd()
        // A layout other than the first shows that the second request loaded a new banner.
        assertTrue(TestManagers.waitFor { container.getChildAt(0) is IronSourceBannerLayout && container.getChildAt(0) != banner })
        assertEquals(shownCompleteClosed, show(AdType.Rewarded))
        // 524: capped for the user
        IronSource.failNextLoad(524)
        assertEquals(AdError(AdError.CODE_REACHED_CAP).message, load(AdType.Rewarded))

        // Entries naming instances are served by the demand-only instances
        start("ironsource.instances", "IronSource", JSONObject().put("label", "").put("settings", "{\"inter_Id\":\"7\",\"reward_Id\":\"8\"}"))
        assertEquals(null, load(AdType.Rewarded))
        assertEquals(null, load(AdType.Interstitial))
        // Ids 8 and 7 are the entry's reward_Id and inter_Id.
        assertTrue(IronSource.isISDemandOnlyRewardedVideoAvailable("8") && IronSource.isISDemandOnlyInterstitialReady("7"))
        assertEquals(shownCompleteClosed, show(AdType.Interstitial))
        // Failures reach the instance's agent: 520 is a lost connection
        IronSource.failNextLoad(520)
        assertEquals(AdError(AdError.CODE_NO_CONNECTION).message, load(AdType.Interstitial))
    }

    @Test
    fun unityAds() {
        start("unity", "UnityAds")
        assertTrue(loadAll() is BannerView)
        assertEquals(shownCompleteClosed, show(AdType.Rewarded))
        // A timeout is reported as a lost connection
        UnityAds.failNextLoad(UnityAds.UnityAdsLoadError.TIMEOUT)
        assertEquals(AdError(AdError.CODE_NO_CONNECTION).message, load(AdType.Rewarded))
    }
}
