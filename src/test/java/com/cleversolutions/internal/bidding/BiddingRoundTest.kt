package com.cleversolutions.internal.bidding

import android.app.Activity
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.internal.impl.MediationManagerImpl
import com.cleversolutions.testing.TestManagers
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.sdk.InMobiSdk
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Bidding rounds of interstitials with two InMobi bidders (the stand-in's preload bids 1.0), beside
 * AdColony and Vungle bidders whose bid endpoints can't be reached and AdMob in the waterfall.
 */
@RunWith(RobolectricTestRunner::class)
class BiddingRoundTest {
    // Manual loading: the round starts on the app's load
    @get:Rule val manual = TestManagers.manualLoading()

    @After
    fun tearDown() {
        // Debug mode is global, so a test that turns it on leaves it off for the next test.
        CAS.settings.debugMode = false
    }

    private fun biddingSettings(vararg nets: String, floors: List<Double>) =
        TestManagers.settingsFor(*nets) { json ->
            val networks = json.getJSONArray("networks")
            for (i in 0 until networks.length()) {
                val entry = networks.getJSONObject(i)
                // Every entry but AdMob bids, and AdMob stays in the waterfall.
                if (entry.getString("net") != "AdMob") entry.put("label", "Bidding")
            }
            // A second InMobi bidder with its own placement, right after the first
            val second = JSONObject(networks.getJSONObject(0).toString())
            second.put("settings", JSONObject().put("inter_Id", "1000000000009").toString())
            // Shifts entries from index 1 one place right, working from the end so none is
            // overwritten. [A, B, C] becomes [A, B, B, C], then index 1 takes the copy: [A, copy,
            // B, C]. With one entry the loop does nothing and the copy is appended.
            for (i in networks.length() downTo 2) networks.put(i, networks.get(i - 1))
            networks.put(1, second)
            // One floor per entry, in the order after the insert.
            json.put("interstitialPriorities", JSONArray(floors))
        }

    private lateinit var activity: Activity
    /** Bids told through the manager's status event: bidder to its price. */
    private val bids = HashMap<AdStatusHandler, Double>()
    /**
     * Runs on every status change; a test sets it to act once bids arrive.
     */
    private var onBid: () -> Unit = {}

    /** Starts a manager on [settings] and loads an interstitial in an activity; returns its bidders. */
    private fun loadRound(id: String, settings: String): Pair<MediationManagerImpl, List<BiddingUnit>> {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = TestManagers.start(id, settings, activity).first as MediationManagerImpl
        val loads = TestManagers.Loads(manager)
        manager.onStatusChanged.add(object : AdStatusListener {
            override fun onAdStatusChanged(unit: AdStatusHandler) {
                // Only cached bids are recorded, keyed by bidder, so each bidder counts once.
                if (unit is BiddingUnit && unit.isAdCached) bids[unit] = unit.cpm
                onBid()
            }
        })
        assertEquals(null, loads.load(AdType.Interstitial))
        assertTrue(manager.isInterstitialReady)
        return manager to manager.getData(AdType.Interstitial, true, null)!!.map { it as BiddingUnit }
    }

    /** Shows the interstitial; returns the shown ad once closed. */
    private fun show(manager: MediationManagerImpl): AdStatusHandler {
        val shows = TestManagers.show(manager, activity, AdType.Interstitial)
        assertTrue(TestManagers.waitFor { "closed" in shows.events })
        return shows.ad!!
    }

    @Test
    fun bestBidWinsLoadsAndShowsWhileFailingBiddersDrop() {
        // Debug mode makes the win notice appear in the log. Old entries are cleared so only this
        // round's entries match.
        CAS.settings.debugMode = true
        ShadowLog.clear()
        // Entries once the second InMobi is put at 1: InMobi, InMobi, AdColony, Vungle, AdMob
        val (manager, bidders) = loadRound("com.example.bidding.round", biddingSettings(
            "InMobi", "AdColony", "Vungle", "AdMob", floors = listOf(2.0, 1.9, 1.8, 1.7, 0.5)))
        assertEquals(listOf("InMobi", "InMobi", "AdColony", "Vungle"), bidders.map { it.network })
        val (first, second, adColony, vungle) = bidders
        // The bidders that could not reach their endpoints sit out the round
        assertEquals("Failed", adColony.status)
        assertEquals("Failed", vungle.status)
        // Equal bids: the later one wins, and its content loaded
        assertTrue(second.isAdCached)
        assertEquals(1.0, second.cpm, 0.0)
        assertTrue(second.agent!!.isAdCached)
        // The loss notice drops the other cached bid
        assertNull(first.bid)
        assertEquals(0.0, first.cpm, 0.0)
        // Win notice at the waterfall price plus a tenth of the gap: 0.5 + 0.1 * (1.0 - 0.5)
        assertNotNull(ShadowLog.getLogsForTag("CAS").firstOrNull {
            it.msg.contains("[InMobi] Send Win notice, clearing price: 0.55")
        })
        val shown = show(manager)
        assertEquals("InMobi", shown.network)
        assertEquals(1.0, shown.cpm, 0.0)
    }

    @Test
    fun higherWaterfallPriceBeatsTheBids() {
        val (manager, bidders) = loadRound("com.example.bidding.waterfall",
            biddingSettings("InMobi", "AdMob", floors = listOf(1.0, 0.9, 2.0)))
        // Both bids of 1.0 lose to AdMob's 2.0 and are dropped by their loss notices
        assertEquals(bidders.associateWith { 1.0 }, bids)
        bidders.forEach { assertNull(it.bid) }
        assertEquals("AdMob", show(manager).network)
    }

    @Test
    fun winnerThatFailsToLoadGivesWayToTheNextBid() {
        // Once both bids are in, the winner's content load finds no fill
        onBid = {
            if (bids.size == 2) {
                InMobiSdk.failNextLoad(InMobiAdRequestStatus.StatusCode.NO_FILL)
                // Unhooked so later status changes cause no further failures.
                onBid = {}
            }
        }
        val (manager, bidders) = loadRound("com.example.bidding.failed",
            biddingSettings("InMobi", floors = listOf(1.0, 0.9)))
        val (first, second) = bidders
        // The later bidder won the tie, then failed to load. The other bid is kept and shown
        // instead.
        assertEquals("Failed", second.status)
        assertTrue(first.isAdCached)
        val creative = first.agent!!.creativeIdentifier
        assertEquals(creative, show(manager).creativeIdentifier)
    }
}
