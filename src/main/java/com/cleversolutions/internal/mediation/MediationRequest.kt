/*
 * Builds and runs one ad load request for one ad type, and optional size, that splits the
 * configured networks between bidding units and a waterfall of placeholder units. The constructor
 * sorts the networks by price, creates the bidding units first and sends the rest to the
 * waterfall. It then links every unit back to its owning manager. `load` starts both managers, and
 * `selectWinner` compares their results once bidding is idle and the waterfall is exhausted, which
 * leads to a win notice, a loss notice or a failure with automatic retry. Listener notification
 * goes through the manager's event lists, and the private `state` field keeps load and fail
 * callbacks from firing twice.
 */
package com.cleversolutions.internal.mediation

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInternalEvents
import com.cleversolutions.ads.mediation.MediationUnit
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.AdErrorCodes
import com.cleversolutions.internal.AdSettings
import com.cleversolutions.internal.WeakDelegate
import com.cleversolutions.internal.bidding.BiddingManager
import com.cleversolutions.internal.bidding.CrossMediationUnit
import com.cleversolutions.internal.impl.MediationManagerImpl
import com.cleversolutions.internal.services.AdapterRegistry
import com.cleversolutions.internal.services.AdsCore
import java.lang.ref.WeakReference

/**
 * Owns a bidding manager and a waterfall manager for one ad type and reports load results to the
 * listeners of the attached `MediationManagerImpl`.
 */
internal open class MediationRequest(
    type: AdType,
    remoteData: AdSettings,
    floors: FloatArray,
    size: AdSize?
) {

    val adType: AdType = type

    var context: Context? by WeakDelegate<Context>(null)

    var eventsHandler: MediationInternalEvents.Handler? by WeakDelegate<MediationInternalEvents.Handler>(null)

    /**
     * 0 - Idle, 1 - Loaded, 2 - Failed to load, 3 - Failed via onLoadFailed,
     * 4 - Load pending until the manager is initialized
     */
    private var state = 0

    /**
     * Stays null until the owner assigns it, and `release` sets it back to null; while it is null,
     * `load` and the notify methods return without reporting anything.
     */
    var manager: MediationManagerImpl? = null

    /**
     * Returns null in this class even when a size was passed to the constructor, so `recreate`
     * passes null unless a subclass overrides this.
     */
    open val size: AdSize? get() = null

    private var retryJob: CASJob? = null
    private var retryCount = 0
    /**
     * Reset to 0.0 at each `load` and each `selectWinner`, and only raised in between by
     * `applyFloor`.
     */
    var floor = 0.0
        private set

    open val typeName: String get() = adType.name

    val biddingManager: BiddingManager
    val waterfallManager: Waterfall

    init {
        // The config name is used only to prefix log lines, for example the ad type name followed
        // by the size text for sized requests.
        val configName = if (size == null) {
            adType.name
        } else adType.name + size.toString()
        val mediations = ArrayList<Pair<NetworkInfo, Float>>()
        if (remoteData.waterfallEnabled) {
            val networks = remoteData.networks
            // Floors are matched to networks by position, and extra floors beyond the network list
            // are ignored; a price such as -1 drops that network, while 0 keeps it.
            floors.forEachIndexed { index, cpm ->
                if (index < networks.size && cpm > -0.1f) {
                    mediations.add(networks[index] to cpm)
                }
            }
        }
        if (mediations.size > 1) {
            // The list is sorted by descending price, so both bidding creation and the waterfall
            // follow price order.
            mediations.sortWith(PriceComparator.instance)
        }
        val biddingUnits = ArrayList<BiddingUnit>()
        for ((info, _) in mediations) {
            val biddingAdapter = AdapterRegistry.instance.getAdapter(info.net) ?: continue
            // Adapters in state 5 are skipped here and again in the waterfall loop.
            if (biddingAdapter.state == 5) {
                continue
            }
            try {
                // A failing `initBidding` only logs the error, and the network can still enter the
                // waterfall below because it has no bidding unit.
                val bidding = biddingAdapter.initBidding(adType.toFlag(), info, size)
                if (bidding != null) {
                    biddingUnits.add(bidding)
                }
            } catch (t: Throwable) {
                Log.e("CAS", "$configName [${info.net}] $t")
            }
        }
        val waterfallUnits = ArrayList<PlaceholderUnit>()
        var endlessPSV = false
        var delayValue = 0
        for ((networkInfo, cpm) in mediations) {
            val adapter = AdapterRegistry.instance.getAdapter(networkInfo.net) ?: continue
            if (adapter.state == 5) {
                continue
            }
            if (hasNetwork(biddingUnits, networkInfo.net)) {
                // Skip networks already served by a bidding unit
                continue
            }
            if (adapter.state == 1) {
                adapter.validateBeforeInit()
            }
            // The waterfall delay becomes the highest `lvl` among the networks that are kept.
            if (networkInfo.lvl > delayValue) {
                delayValue = networkInfo.lvl
            }
            if (!endlessPSV && networkInfo.net == "PSVTarget") {
                endlessPSV = true
            }
            waterfallUnits.add(PlaceholderUnit(networkInfo, cpm.toDouble()))
        }
        // An extra endless entry with price 0.0 is appended at the end only when a PSVTarget
        // network made it into the waterfall and the settings enable it.
        if (endlessPSV && remoteData.endlessPsv != 0) {
            waterfallUnits.add(PlaceholderUnit(NetworkInfo("PSVTarget", "Endless", lvl = 12), 0.0))
        }
        // The delay is forced to 0 for Rewarded and for waterfalls of fewer than 6 units, so a
        // delay applies only to longer non-rewarded waterfalls.
        if (adType == AdType.Rewarded || waterfallUnits.size < 6) {
            delayValue = 0
        }
        // A missing size counts as height 50, so only sizes under 50 high get a bidding manager
        // with no units.
        biddingManager = if (size?.height ?: 50 < 50) {
            BiddingManager(adType, emptyArray(), this)
        } else {
            val unitsList = ArrayList(biddingUnits)
            // Cross-mediation units are always removed from the list. Before removal, each one is
            // offered to the bidding units until one accepts it, and a warning is logged if none
            // does.
            unitsList.removeAll {
                if (it is CrossMediationUnit) {
                    val enabled = biddingUnits.any { biddingUnit ->
                        biddingUnit.tryConnectingMediation(
                            it.mediation.lowercase(),
                            it.networkInfo
                        )
                    }
                    if (!enabled) Log.println(
                        Log.WARN,
                        "CAS",
                        "$configName [${it.network}] Cross mediation enable failed: ${it.mediation}"
                    )
                    true
                } else false
            }
            BiddingManager(adType, unitsList.toTypedArray(), this)
        }
        waterfallManager =
            Waterfall(adType, waterfallUnits.toTypedArray<MediationUnit>(), delayValue, this)

        // Every unit needs its manager set before any request starts, because the managers are
        // created only after the unit arrays exist.
        for (unit in biddingManager.units) {
            unit.manager = biddingManager
        }
        for (unit in waterfallManager.getUnits()) {
            unit.manager = waterfallManager
        }
        if (AdsCore.instance.isDebugMode) {
            Log.d(
                "CAS", "$configName " +
                    if (biddingUnits.isEmpty() && waterfallUnits.isEmpty())
                        "Prepare plug"
                    else
                        "Init Bidding[${biddingManager.units.size}] and Waterfall[${waterfallUnits.size}] networks"
            )
        }
    }

    /**
     * Checks are ordered from cheapest to most specific: manager readiness, then the failed state
     * in loading mode 5, then ready content, and finally the Rewarded fallback.
     */
    fun isAvailable(): Boolean {
        val manager = manager
        if (manager == null || !manager.isInitialized || !manager.isEnabled(adType)) {
            return false // Manager not ready or adType disabled
        }
        if (state == 3 && CAS.settings.loadingMode == 5) {
            return false // Failed via onLoadFailed and manual loading mode
        }
        if (manager.lastPageAdContent != null
            || waterfallManager.getReadyAgent() != null
            || biddingManager.findReadyUnit() != null
        ) {
            return true // OK, all ready
        }
        // Rewarded can fall back to a ready Interstitial when allowed by settings
        return adType == AdType.Rewarded
                && CAS.settings.allowInterstitialAdsWhenVideoCostAreLower
                && manager.interstitialMediation.isAvailable()
    }

    /**
     * Called when the waterfall wins. It clears the retry counter so the next failure starts the
     * backoff from the first step, then reports the ad as loaded.
     */
    open fun restartLoad() {
        retryJob?.cancel()
        retryJob = null
        retryCount = 0
        notifyLoaded()
    }

    /**
     * Any pending automatic retry is cancelled first so that a manual load and a timed retry
     * cannot overlap.
     */
    fun load() {
        retryJob?.cancel()
        retryJob = null
        val manager = manager ?: return
        if (!manager.isInitialized) {
            // State 4 marks the load as pending, and `recreate` honours it by loading the new
            // request even in loading mode 5.
            state = 4
            return
        }
        if (!manager.isEnabled(adType)) {
            Log.println(Log.WARN, "CAS", "$typeName Request was rejected due to a disabled manager.")
            // The disabled-manager failure is reported once; repeated loads while still in state 2
            // stay silent.
            if (state != 2) {
                state = 2
                val errorMessage = AdErrorCodes.message(AdError.CODE_MANAGER_IS_DISABLED)
                var node = manager.onAdLoadEvent.root
                // `next` is read before each callback, so the walk continues even if the callback
                // changes that node's link.
                while (node != null) {
                    val next = node.next
                    try {
                        node.value.onAdFailedToLoad(adType, errorMessage)
                    } catch (t: Throwable) {
                        Log.e("CAS", "From event", t)
                    }
                    node = next
                }
            }
            return
        }
        floor = 0.0
        biddingManager.startRequest(this)
        waterfallManager.start(this)
    }

    /**
     * Returns to idle so that the next failure or load is reported again, but a pending load is
     * kept for `recreate`.
     */
    fun resetState() {
        if (state == 4) return // Keep the pending load state
        state = 0
    }

    open fun retry() {
        if (CAS.settings.loadingMode != 5) {
            load()
        }
    }

    /**
     * State 3 is set even when no manager is attached; it blocks later `notifyLoaded` calls and
     * makes `isAvailable` false in loading mode 5.
     */
    fun onLoadFailed() {
        state = 3
        val errorMessage = AdErrorCodes.message(AdError.CODE_NOT_READY)
        val manager = manager ?: return
        var node = manager.onAdLoadEvent.root
        while (node != null) {
            val next = node.next
            try {
                node.value.onAdFailedToLoad(adType, errorMessage)
            } catch (t: Throwable) {
                Log.e("CAS", "From event", t)
            }
            node = next
        }
    }

    /**
     * Returns without action until bidding is idle and the waterfall is exhausted, so it only
     * decides once both sides have finished.
     */
    fun selectWinner() {
        if (!biddingManager.isIdle()) {
            if (AdsCore.instance.isDebugMode) {
                Log.println(Log.DEBUG, "CAS", "$typeName Wait of Bidding request")
            }
            return
        }
        if (!waterfallManager.isExhausted()) {
            if (AdsCore.instance.isDebugMode) {
                Log.println(Log.DEBUG, "CAS", "$typeName Wait of Waterfall request")
            }
            return
        }
        floor = 0.0
        val bidding = biddingManager.findBestCachedUnit()
        val agent = waterfallManager.getReadyAgent()
        if (bidding != null) {
            val biddingPrice = bidding.cpm
            if (agent == null) { // Only Bidding is ready
                if (AdsCore.instance.isDebugMode) {
                    Log.println(
                        Log.DEBUG, "CAS",
                        "$typeName Bidding wins with price " +
                            AdsCore.instance.decimalFormat.format(biddingPrice)
                    )
                }
                // With no waterfall competitor, the second argument of the win notice comes from
                // `findLowerCpm` for the bid price.
                biddingManager.sendWinNotice(bidding, waterfallManager.findLowerCpm(biddingPrice))
                return
            } else {
                val waterfallCostPrice = agent.cpm
                // Bidding wins only with a positive price above the waterfall's. The notice price
                // sits 10% of the gap above the waterfall price: for a waterfall at 2.0 and a bid
                // at 3.0, it sends 2.0 + 0.1 * 1.0 = 2.1.
                if (biddingPrice > 0.0 && waterfallCostPrice < biddingPrice) {
                    if (AdsCore.instance.isDebugMode) {
                        Log.println(
                            Log.DEBUG, "CAS",
                            "$typeName Bidding wins with price " +
                                AdsCore.instance.decimalFormat.format(biddingPrice) +
                                ", Waterfall " +
                                AdsCore.instance.decimalFormat.format(waterfallCostPrice)
                        )
                    }
                    biddingManager.sendWinNotice(
                        bidding,
                        waterfallCostPrice + 0.1 * (biddingPrice - waterfallCostPrice)
                    )
                    return
                }
            }
        }
        // The waterfall also wins when bidding is ready but its price is not higher, as in a 2.0
        // bid against a 2.0 waterfall.
        if (agent != null) { // Waterfall wins if Bidding is not available or has lower price
            val waterfallCostPrice = agent.cpm
            if (AdsCore.instance.isDebugMode) {
                Log.println(
                    Log.DEBUG, "CAS",
                    "$typeName " +
                        if (bidding != null)
                            "Waterfall wins with price " +
                                AdsCore.instance.decimalFormat.format(waterfallCostPrice) +
                                ", Bidding " +
                                AdsCore.instance.decimalFormat.format(bidding.cpm)
                        else
                            "Waterfall wins with price " +
                                AdsCore.instance.decimalFormat.format(waterfallCostPrice)
                )
            }
            biddingManager.sendLossNotice(waterfallCostPrice, agent.network)
            // `restartLoad` reports the loaded event and clears any retry backoff.
            restartLoad()
            return
        }
        if (AdsCore.instance.isDebugMode) {
            Log.println(Log.DEBUG, "CAS", "$typeName Bidding and Waterfall No Fill")
        }
        // On no fill, the largest error code among the waterfall agents is reported; if none is
        // above 0, `CODE_NO_FILL` is reported instead.
        var errorCode = 0
        waterfallManager.getUnits().forEach {
            if (it is MediationAgent) {
                if (errorCode < it.errorCode) {
                    errorCode = it.errorCode
                }
            }
        }
        if (errorCode > 0) {
            notifyFailed(errorCode)
        } else {
            notifyFailed(AdError.CODE_NO_FILL)
        }
    }

    /**
     * The direct handler is notified first, even when no manager is attached, and the manager's
     * status listeners after it.
     */
    fun dispatchEvent(unit: MediationUnit, eventType: Int) {
        eventsHandler?.onEvent(unit, eventType)
        val manager = manager ?: return
        var node = manager.onStatusChanged.root
        while (node != null) {
            val next = node.next
            try {
                node.value.onAdStatusChanged(unit)
            } catch (t: Throwable) {
                Log.e("CAS", "From event", t)
            }
            node = next
        }
    }

    /**
     * The floor only rises: with the floor at 0.5, a cost of 0.3 is ignored and a cost of 0.8
     * replaces it.
     */
    fun applyFloor(fallCost: Double) {
        if (floor < fallCost) {
            floor = fallCost
            if (AdsCore.instance.isDebugMode) {
                Log.println(
                    Log.DEBUG, "CAS",
                    "$typeName Apply request floor " + AdsCore.instance.decimalFormat.format(fallCost)
                )
            }
        }
    }

    /**
     * The replacement shares the manager and is started before this instance is released, so the
     * owner can swap in the returned request at once.
     */
    open fun recreate(data: AdSettings, floors: FloatArray): MediationRequest {
        val created = MediationRequest(adType, data, floors, size)
        created.manager = manager
        if (state == 4 || CAS.settings.loadingMode != 5) {
            created.load()
        }
        release()
        return created
    }

    /**
     * Clearing the manager makes later notify calls on this instance return early.
     */
    protected fun release() {
        retryJob?.cancel()
        retryJob = null
        manager = null
        biddingManager.reset()
        waterfallManager.disposeAgents()
    }

    private fun notifyLoaded() {
        // A loaded request is not reported twice, and one failed via `onLoadFailed` is not turned
        // into loaded here.
        if (state == 1 || state == 3) return
        state = 1
        val manager = manager
        if (manager != null) {
            var node = manager.onAdLoadEvent.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdLoaded(adType)
                } catch (t: Throwable) {
                    Log.e("CAS", "From event", t)
                }
                node = next
            }
        }
    }

    open fun notifyFailed(realError: Int) {
        val manager = manager ?: return
        // Existing page content counts as success, so a failed load is reported as loaded in that
        // case.
        if (manager.lastPageAdContent != null) {
            notifyLoaded()
        } else if (state == 0) {
            // Notify the failure only once
            state = 2
            val errorMsg = AdErrorCodes.message(realError)
            var node = manager.onAdLoadEvent.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdFailedToLoad(adType, errorMsg)
                } catch (t: Throwable) {
                    Log.e("CAS", "From event", t)
                }
                node = next
            }
        }
        // Launch automatic retry
        val settings = CAS.settings
        // No retry is scheduled in loading mode 5 or when the request has no units at all.
        if (settings.loadingMode == 5
            || waterfallManager.getUnits().isEmpty() && biddingManager.units.isEmpty()
        ) return
        retryJob?.cancel()
        ++retryCount
        // The delay grows linearly with each failure: a base of 1000 gives 100, then 200, then 300
        // on successive failures.
        val delay =
            AdErrorCodes.retryDelay(settings) / 10 * retryCount
        if (AdsCore.instance.isDebugMode) {
            Log.println(Log.DEBUG, "CAS", "$typeName Wait of automatic request after $delay millis")
        }
        // The job holds only a weak reference, so a request dropped by its owner is not kept alive
        // by the job and simply is not retried.
        val weak = WeakReference(this)
        retryJob = CASHandler.post(delay) {
            val request = weak.get()
            if (request != null) {
                if (AdsCore.instance.isDebugMode) {
                    Log.println(
                        Log.DEBUG, "CAS",
                        "${request.typeName} Automatic request retry ${request.retryCount}"
                    )
                }
                request.retry()
            }
        }
    }

    /**
     * The ready bidding unit is preferred only when its price beats the waterfall agent's; a
     * missing agent counts as -1.0, so any ready bid wins then.
     */
    fun pickAgent(fullAutoLoad: Boolean): MediationAgent? {
        val readyAgent = waterfallManager.getReadyAgent()
        val readyBidding = biddingManager.findReadyUnit()
        if (readyBidding != null && (readyAgent?.cpm ?: -1.0) < readyBidding.cpm) {
            // Real earnings from Bidding better than Waterfall,
            // forcing to create an Agent from BiddingUnit
            readyBidding.agent?.let { agent ->
                readyBidding.agent?.let {
                    readyBidding.initAgent(it, biddingManager)
                }
                // The bid is reset and the agent is cleared after the handoff, so the same agent
                // cannot be handed out twice.
                readyBidding.resetBid()
                readyBidding.agent = null
                return agent
            }
        }
        if (readyAgent != null) {
            // In full auto-load mode the agent is detached from the waterfall before it is
            // returned.
            if (fullAutoLoad) {
                waterfallManager.detachAgent(readyAgent)
            }
            return readyAgent
        }
        return null
    }

    private fun hasNetwork(units: List<MediationUnit>, findNetwork: String): Boolean {
        // Networks are translated to the names used by the bidding units, so an AppLovin waterfall
        // entry is skipped when a MAX bidding unit exists, and Fyber likewise for FairBid.
        val network = when (findNetwork) {
            "AppLovin" -> "MAX"
            "Fyber" -> "FairBid"
            else -> findNetwork
        }
        for (it in units) {
            if (it.network == network) {
                return true
            }
        }
        return false
    }

    /**
     * Orders network and price pairs by descending price; `rhs` is compared first, so 2.0 sorts
     * before 1.5.
     */
    private class PriceComparator private constructor() :
        Comparator<Pair<NetworkInfo, Float>> {
        override fun compare(
            lhs: Pair<NetworkInfo, Float>,
            rhs: Pair<NetworkInfo, Float>
        ): Int {
            return java.lang.Float.compare(rhs.second, lhs.second)
        }

        companion object {
            val instance = PriceComparator()
        }
    }
}
