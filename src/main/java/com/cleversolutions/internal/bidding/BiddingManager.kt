/*
 * Runs the bidding side of a MediationRequest: it starts BidRequestTask passes, collects bid
 * results, picks the winner's clearing price and loads the winner's ad content. A pass is started
 * by startRequest; each bid result comes back through onBidSuccess or onBidReady. When the pass
 * ends, onTaskFinished asks the request to select a winner. After a win notice, loadContent drives
 * the winning unit's agent, and LoadTimer watches the load. onLoaded sends loss notices to the
 * other cached units; onLoaded and onFailedToLoad both hand control back to the request. reset()
 * detaches the task and disposes every agent.
 */
package com.cleversolutions.internal.bidding

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.AuctionNotice
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationUnit
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.mediation.AgentListener
import com.cleversolutions.internal.mediation.LoadTimer
import com.cleversolutions.internal.mediation.MediationHost
import com.cleversolutions.internal.mediation.MediationRequest
import com.cleversolutions.internal.services.AdsCore
import org.json.JSONObject

internal class BiddingManager(
    override val adType: AdType,
    val units: Array<BiddingUnit>,
    val controller: MediationRequest
) : MediationHost, AgentListener {

    /**
     * Holds the pass in progress, or null when none runs; only the task stored here may finish the
     * request through onTaskFinished.
     */
    private var requestTask: BidRequestTask? = null
    /**
     * Runs while a winner's content is loading, and is cancelled on load, on failure and on reset;
     * isIdle() counts it as busy.
     */
    private var loadTimer = LoadTimer()

    override val adSize: AdSize? get() {
        return controller.size
    }

    /**
     * Uses the request's context, or the shared context service when the request has none.
     */
    override val context: Context get() = controller.context ?: AdsCore.contextService.context

    private fun buildLogTag() = controller.typeName + " Bidding"

    /**
     * Computes the clearing price and, whether the win notice succeeds or fails, goes on to load
     * the winner's content.
     */
    fun sendWinNotice(winner: BiddingUnit, bidPrice: Double) {
        var clearingPrice = bidPrice
        for (unit in units) {
            // Raises the price to the highest cpm among the other units that lies strictly below
            // the winner's cpm. Example: bidPrice 1.0, winner 2.0, other units 1.5 and 0.5 gives
            // 1.5. The units are compared whether or not they hold a cached bid.
            if (unit != winner && clearingPrice < unit.cpm && unit.cpm < winner.cpm) {
                clearingPrice = unit.cpm
            }
        }
        // Example: bidPrice 0 and no other unit priced between it and the winner, with the winner
        // at 2.0, gives 2.0 × 0.8 = 1.6.
        if (clearingPrice < 0.0001) {
            // No usable second price found: assume a discount from the winner's bid
            clearingPrice = winner.cpm * 0.8
        }

        val TAG = buildLogTag()
        val networkName = winner.network
        val core = AdsCore.instance
        if (core.isDebugMode) {
            Log.println(
                Log.VERBOSE, "CAS", "$TAG [$networkName] " +
                        "Send Win notice, clearing price: ${core.decimalFormat.format(clearingPrice)}"
            )
        }
        winner.sendWinNotice(clearingPrice, object : BiddingResponseListener {
            override fun onBidRequestFailed(error: BiddingError) {
                logWarning(
                    "Failed Win notice: ${error.message} Code: ${error.code}",
                    winner
                )
                error.response
                loadContent(winner)
            }

            override fun onBidResponse(response: JSONObject) {
                if (core.isDebugMode) {
                    Log.println(Log.VERBOSE, "CAS", "${buildLogTag()} [$networkName] Response Win notice")
                }
                loadContent(winner)
            }
        })
    }

    /**
     * Sends notice code 103 to every cached unit, since passing null excludes none.
     */
    fun sendLossNotice(price: Double, network: String) {
        val notice = AuctionNotice(
            103,
            price, network
        )
        sendLossNotices(null, notice)
    }

    private fun sendLossNotices(unit: BiddingUnit?, notice: AuctionNotice) {
        val sb = StringBuilder("Send Loss notice, clearing price ")
                .append(AdsCore.instance.decimalFormat.format(notice.getPrice())).append(":")
        for (i in units) {
            try {
                // Only units holding a cached bid are notified. A failure in one unit's notice is
                // logged and does not stop the others.
                if (i != unit && i.isAdCached) {
                    sb.append(' ').append(i.network)
                    i.sendLossNotice(notice)
                }
            } catch (e: Throwable) {
                logWarning("Send Loss notice failed: $e", i)
            }
        }

        val TAG = buildLogTag()
        if (AdsCore.instance.isDebugMode) {
            Log.println(Log.VERBOSE, "CAS", "$TAG $sb")
        }
    }

    /**
     * Cancels the load timer first, then detaches the task so its pending posts stop; each agent
     * loses its manager and listener before being disposed.
     */
    fun reset() {
        loadTimer.cancel()
        requestTask?.apply {
            detach()
            requestTask = null
        }

        // Cleanup receive units
        for (unit in units) {
            unit.agent?.apply {
                manager = null
                loadListener = null
                safeDisposeAd()
                unit.agent = null
            }
            unit.resetBid()
        }
    }

    /**
     * Returns the highest-priced cached unit whose agent also holds a loaded ad; on equal cpm the
     * later unit in the array wins because of <=. A unit rejected for lack of network does not
     * become the result, so a lower-priced unit after it can still be chosen.
     */
    fun findReadyUnit(): BiddingUnit? {
        val isConnected = AdsCore.instance.networkStateManager.isConnected
        var result: BiddingUnit? = null
        for (unit in units) {
            if (unit.isAdCached && (result == null || result.cpm <= unit.cpm)) {
                val agent = unit.agent
                if (agent != null && agent.isAdCached) {
                    // Without a connection, an agent is usable only when it allows showing
                    // offline.
                    if (isConnected || agent.isShowWithoutNetwork) {
                        result = unit
                    } else {
                        agent.log("Ready but show are not allowed without network connection")
                    }
                }
            }
        }
        return result
    }

    /**
     * Like findReadyUnit but looks only at the unit's cached bid, not at the agent or the network.
     */
    fun findBestCachedUnit(): BiddingUnit? {
        var result: BiddingUnit? = null
        for (unit in units) {
            if (unit.isAdCached && (result == null || result.cpm <= unit.cpm)) {
                result = unit
            }
        }
        return result
    }

    fun findUnitByAgent(agent: MediationAgent): BiddingUnit? {
        for (unit in units) {
            if (unit.agent == agent) {
                return unit
            }
        }
        return null
    }

    /**
     * Idle means no pass is running and no winner content is loading.
     */
    fun isIdle() = requestTask == null && !loadTimer.isActive

    /**
     * Creates a task only when idle and when there are units. Otherwise the best cached bid is
     * pushed as a floor to the given request, and any running task is re-posted.
     */
    fun startRequest(controller: MediationRequest) {
        if (isIdle()) {
            if (units.isEmpty()) {
                val TAG = buildLogTag()
                if (AdsCore.instance.isDebugMode) {
                    Log.println(Log.VERBOSE, "CAS", "$TAG Skip empty request")
                }
                return
            }
            val TAG = buildLogTag()
            val core = AdsCore.instance
            if (core.isDebugMode) {
                Log.println(Log.VERBOSE, "CAS", "$TAG Begin request")
            }
            requestTask = BidRequestTask(
                this,
                controller.context ?: core.contextService.context
            )
        } else {
            val readyUnit = findBestCachedUnit()
            if (readyUnit != null) {
                controller.applyFloor(readyUnit.cpm)
            }
        }
        // This post starts a new task, or re-posts one already in progress; when the manager is
        // busy only with loading content, nothing is posted.
        requestTask?.also { CASHandler.post(it) }
    }

    override fun notifyUnitChanged(unit: MediationUnit) {
        controller.dispatchEvent(unit, 1)
    }

    /**
     * Reports the unit to the request and lets the running pass continue; nothing happens to the
     * pass if no task exists.
     */
    fun onBidReady(unit: BiddingUnit) {
        notifyUnitChanged(unit)
        requestTask?.discardUnit(unit)
    }

    fun onBidSuccess(unit: BiddingUnit) {
        controller.dispatchEvent(unit, 1)

        val TAG = buildLogTag()
        val networkName = unit.network
        val core = AdsCore.instance
        if (core.isDebugMode) {
            var message = StringBuilder("Bid success: ").append(
                core.decimalFormat.format(unit.cpm)
            ).append(" [").append(unit.lastResponseTime).append(" millis]").toString()
            if (unit.demandSource != unit.network) {
                message += " from ${unit.demandSource}"
            }
            Log.println(Log.DEBUG, "CAS", "$TAG [$networkName] $message")
        }

        // Reads the bid payload; the result is not used
        unit.bid?.obj

        // With a task running, the bid is handed to it, and the pass later finishes through
        // onTaskFinished. Without one, the floor is applied and the winner is selected here.
        requestTask?.also {
            it.acceptBid(unit)
        } ?: run {
            controller.applyFloor(unit.cpm)
            controller.selectWinner()
        }
    }

    /**
     * A finished task that is not the current one is ignored, so a detached pass cannot trigger a
     * second winner selection.
     */
    fun onTaskFinished(task: BidRequestTask) {
        if (task == requestTask) {
            requestTask = null
            controller.selectWinner()
        } else {
            val TAG = buildLogTag()
            if (AdsCore.instance.isDebugMode) {
                Log.println(Log.VERBOSE, "CAS", "$TAG Request Task mismatch")
            }
        }
    }

    /**
     * Reuses the unit's agent or creates one, then binds it to this manager. An agent in status 2
     * is left to report later, a cached one counts as loaded at once, and any other starts loading
     * under the timer.
     */
    private fun loadContent(unit: BiddingUnit) {
        try {
            val agent = unit.agent ?: unit.initAgent()
            unit.initAgent(agent, this)
            agent.loadListener = this
            when {
                agent.statusCode == 2 -> {
                    val TAG = buildLogTag()
                    val network = unit.network
                    if (AdsCore.instance.isDebugMode) {
                        Log.println(Log.VERBOSE, "CAS", "$TAG [$network] Wait of Ad content loaded")
                    }
                }
                agent.isAdCached -> {
                    val TAG = buildLogTag()
                    val network = unit.network
                    if (AdsCore.instance.isDebugMode) {
                        Log.println(Log.VERBOSE, "CAS", "$TAG [$network] Ready to present Ad content")
                    }
                    onLoaded(agent)
                }
                else -> {
                    val TAG = buildLogTag()
                    val network = unit.network
                    if (AdsCore.instance.isDebugMode) {
                        Log.println(Log.VERBOSE, "CAS", "$TAG [$network] Begin load Ad content")
                    }
                    loadTimer.start(agent)
                }
            }
        } catch (e: Throwable) {
            logWarning("Load content failed: $e", unit)
            loadTimer.cancel()
            unit.onRequestFailed(e.toString(), 0, WRONG_CONFIGURATION_DELAY)
            controller.dispatchEvent(unit, 1)
            controller.load()
        }
    }

    override fun onLoaded(agent: MediationAgent) {
        val TAG = buildLogTag()
        val network = agent.network
        if (AdsCore.instance.isDebugMode) {
            Log.println(Log.DEBUG, "CAS", "$TAG [$network] Winner content loaded")
        }

        // The timer is cancelled and the listener cleared before loss notices go out, so the agent
        // cannot report a second time.
        loadTimer.cancel()
        agent.loadListener = null
        val unit = findUnitByAgent(agent)
        if (unit != null) {
            val notice = AuctionNotice(
                102,
                unit.cpm, unit.network
            )
            // Notice code 102 with the winner's cpm goes to every other cached unit.
            sendLossNotices(unit, notice)
        }
        controller.restartLoad()
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        val TAG = buildLogTag()
        val network = agent.network
        if (AdsCore.instance.isDebugMode) {
            Log.println(
                Log.DEBUG,
                "CAS", "$TAG [$network] Winner content failed to load: ${agent.error}"
            )
        }

        loadTimer.cancel()
        // Prevent double events
        agent.loadListener = null

        val unit = findUnitByAgent(agent)
        if (unit != null) {
            // For agent status 4, the unit becomes the agent's listener and handles it as a
            // timeout; any other status fails the unit with the long retry delay.
            if (agent.statusCode == 4) {
                agent.loadListener = unit
                unit.onRequestTimeout()
            } else {
                unit.onRequestFailed(agent.error, agent.errorCode, WRONG_CONFIGURATION_DELAY)
            }
        }
        controller.load()
    }

    /**
     * Warnings are written in every mode, unlike logMessage, which writes only in debug mode.
     */
    override fun logWarning(message: String, unit: MediationUnit) {
        Log.println(Log.WARN, "CAS", "${buildLogTag()} [${unit.network}] $message")
    }

    override fun logMessage(message: String, unit: MediationUnit, isInfo: Boolean) {
        if (AdsCore.instance.isDebugMode) {
            val type = if (isInfo) Log.VERBOSE else Log.DEBUG
            Log.println(type, "CAS", "${buildLogTag()} [${unit.network}] $message")
        }
    }

    companion object {
        /**
         * Gives BidRequestTask the same tag the manager uses in its own log lines.
         */
        fun tagOf(manager: BiddingManager) = manager.buildLogTag()
    }
}
