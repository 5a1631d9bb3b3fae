/*
 * Runs one bidding pass over a manager's units, one asynchronous step at a time. run() walks the
 * units in order and stops at the first unit that needs a bid call or an adapter initialization;
 * that step re-posts the task to the handler when it finishes. The re-post comes through
 * onMediationInitialized, acceptBid or discardUnit, and the walk then starts over from the first
 * unit. Cached bids met along the way are passed to the request as floors. When a walk reaches the
 * end without pausing, the owner is told through onTaskFinished.
 */
package com.cleversolutions.internal.bidding

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationInitListener
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdErrorCodes
import com.cleversolutions.internal.services.AdapterRegistry
import com.cleversolutions.internal.services.AdsCore

/**
 * Retry delay given to a unit after an exception or a failed load, both here and in the bidding
 * manager.
 */
internal const val WRONG_CONFIGURATION_DELAY: Long = 360000

internal class BidRequestTask(
    private var owner: BiddingManager?,
    context: Context
) : Runnable, MediationInitListener {

    /**
     * Carries the single bid call that run() hands over: while it is active, a new pass does
     * nothing, and accepts(unit) tells whether a finished bid belongs to it.
     */
    private val flow = BidRequestQueue(context)
    /**
     * Collects one status line per unit during a pass; it is filled only in debug mode and emptied
     * by flushLog.
     */
    private val logRequest = StringBuilder()

    /**
     * Posts the task instead of running it inline, so the pass resumes from the first unit on the
     * handler.
     */
    override fun onMediationInitialized(wrapper: MediationAdapter) {
        CASHandler.post(this)
    }

    override fun run() {
        // Once detach() has cleared the owner, every pending post of this task ends here without
        // effect.
        val controller = owner ?: return
        val core = AdsCore.instance
        // When the core keeps the task to run later (returns true), this pass ends and nothing
        // else is touched.
        if (core.runOrQueue(this)) {
            val TAG = BiddingManager.tagOf(controller)
            if (core.isDebugMode) {
                Log.println(Log.VERBOSE, "CAS", "$TAG Flow was postponed.")
            }
            return
        }

        if (flow.isActive) {
            val TAG = BiddingManager.tagOf(controller)
            if (core.isDebugMode) {
                Log.println(Log.VERBOSE, "CAS", "$TAG Flow is already running")
            }
            return
        }

        logRequest.append("Flow state").append('\n')
        for (unit in controller.units) {
            // A unit in status 2 blocks every unit after it, and the pass ends without calling
            // onTaskFinished.
            if (unit.statusCode == 2) {
                logUnitStatus(unit, "[PAUSED] Wait of bid response")
                flushLog(controller)
                return
            }

            if (!unit.isRequestAllowed) {
                logUnitStatus(unit, "Delay has not yet passed")
                continue
            }

            if (unit.isAdCached) {
                logUnitStatus(unit, "Bid already received")
                // The cached bid's cpm is applied as a floor before later units are considered.
                val floor = unit.cpm
                owner?.controller?.applyFloor(floor)
                continue
            }

            val wrapper = AdapterRegistry.instance.findAdapter(unit.network)
            // A network without a registered adapter is skipped before the try, so
            // notifyUnitChanged is not called for that unit.
            if (wrapper == null) {
                continue
            }
            try {
                if (wrapper.isInitialized) {
                    logUnitStatus(unit, "[PAUSED] Begin call bid")
                    flushLog(controller)

                    unit.manager = owner
                    val floor = controller.controller.floor
                    flow.enqueue(unit, floor)
                    // Returning here still runs the finally block, so the owner hears about the
                    // unit while its bid is pending; acceptBid or discardUnit resumes the pass.
                    return
                }

                // Only adapter states 1 and 2 start an initialization that pauses the pass; any
                // other state records the adapter's error and the loop moves on.
                if (wrapper.state == 2 || wrapper.state == 1) {
                    logUnitStatus(unit, "[PAUSED] Wait of initialize network")
                    flushLog(controller)

                    unit.setError("Initialize")
                    unit.statusCode = 1
                    wrapper.initialize(this)
                    return
                } else {
                    logUnitStatus(unit, "Initialization error: " + wrapper.errorMessage)
                    unit.setError(wrapper.errorMessage ?: AdErrorCodes.describe(wrapper.state))
                }
            } catch (e: Throwable) {
                controller.logWarning(
                    e.toString(),
                    unit
                )
                // An exception affects only this unit, which gets the long retry delay; the loop
                // continues with the next unit.
                unit.setErrorDelay(e.toString(), WRONG_CONFIGURATION_DELAY)
            } finally {
                // The unit is reported back to the owner whatever the outcome
                controller.notifyUnitChanged(unit)
            }
        }

        // Reached only when no unit paused the pass.
        flushLog(controller)
        controller.onTaskFinished(this)
    }

    /**
     * Called by the manager when it drops this task, so that later posts of the task do nothing.
     */
    fun detach() {
        owner = null
    }

    /**
     * Re-posts the task so the pass continues. If the flow was waiting on this unit, the flow is
     * cancelled; otherwise the response is only logged as stale.
     */
    fun discardUnit(unit: BiddingUnit) {
        CASHandler.post(this)

        if (flow.accepts(unit)) {
            flow.cancel()
            return
        }

        owner?.also { controller ->
            val TAG = BiddingManager.tagOf(controller)
            if (AdsCore.instance.isDebugMode) {
                Log.println(
                    Log.VERBOSE,
                    "CAS", "$TAG [${unit.network}] Bid response is not actual"
                )
            }
        }
    }

    /**
     * Applies the bid as a floor and re-posts the pass. It returns true only when the flow was
     * waiting on this unit and has been cancelled.
     */
    fun acceptBid(unit: BiddingUnit): Boolean {
        val bid = unit.cpm
        owner?.controller?.applyFloor(bid)

        CASHandler.post(this)

        if (flow.accepts(unit)) {
            flow.cancel()
            return true
        }

        owner?.also { controller ->
            val TAG = BiddingManager.tagOf(controller)
            if (AdsCore.instance.isDebugMode) {
                Log.println(
                    Log.VERBOSE,
                    "CAS", "$TAG [${unit.network}] Bid response is not actual"
                )
            }
        }
        return false
    }

    private fun logUnitStatus(unit: BiddingUnit, status: String) {
        if (AdsCore.instance.isDebugMode) {
            logRequest.append(" - ")
                .append(unit.network).append("\t: ")
                .append(status)
                .append('\n')
        }
    }

    /**
     * Writes the collected lines as one log entry and clears the buffer; outside debug mode
     * nothing was collected.
     */
    private fun flushLog(controller: BiddingManager) {
        val core = AdsCore.instance
        if (core.isDebugMode) {
            val TAG: String = BiddingManager.tagOf(controller)
            if (core.isDebugMode) {
                Log.println(Log.VERBOSE, "CAS", "$TAG $logRequest")
            }

            logRequest.clear()
        }
    }
}
