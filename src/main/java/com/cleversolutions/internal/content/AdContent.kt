/*
 * Base class for a displayed ad. It tracks per instance whether the ad was shown, whether an
 * impression was reported and whether it finished, and turns agent events into revenue reports,
 * analytics events and user callbacks. reportShown and reportImpression share the impression bit,
 * so revenue is reported once until resetImpression clears that bit. Callbacks go through
 * CallbackDispatcher with numeric event codes, and subclasses override onFailed, onReady and
 * onClicked.
 */
package com.cleversolutions.internal.content

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.mediation.MediationRequest
import com.cleversolutions.internal.services.Session

internal abstract class AdContent(
    controller: MediationRequest,
    callback: AdCallback?
) {
    val controller: MediationRequest = controller

    /**
     * Settable only within the module; BannerContent starts with null and clears it again on
     * destroy.
     */
    var callback: AdCallback? = callback
        internal set

    // Bit flags: 0x1 - shown, 0x2 - impression reported, 0x4 - finished
    private var flags = 0

    internal val isFinished get() = flags and 0x4 == 0x4
    internal val isShown get() = flags and 0x1 == 0x1

    internal fun setFinished() {
        flags = flags or 0x4
    }

    internal fun resetImpression() {
        // Clears only the impression bit, so a later reportShown or reportImpression reports
        // revenue again; the shown and finished bits stay.
        flags = flags and 0x2.inv()
    }

    fun reportImpressionOnce(agent: MediationAgent) {
        if (flags and 0x2 != 0x2)
            // The agent's cpm is divided by 1000 to get the value of a single impression, so a cpm
            // of 2.5 gives 0.0025.
            reportImpression(agent, agent.cpm / 1000.0, agent.priceAccuracy)
    }

    fun reportShown(agent: MediationAgent) {
        if (flags and 0x1 == 0x1) return
        flags = flags or 0x1
        val cpm = agent.cpm / 1000.0
        val priceAccuracy = agent.priceAccuracy
        val impression = AdImpression(agent, cpm, priceAccuracy)
        impression.creativeIdentifier?.let {
            agent.log("Shown creative: $it")
        } ?: agent.log("Shown")

        val dispatcher = CallbackDispatcher(callback)

        // When the agent waits for payments, the shown bit is already set but the impression bit
        // is not, so a later reportImpression can still report revenue.
        if (agent.isWaitForPayments || flags and 0x2 == 0x2) {
            // Skip impression reporting when the agent waits for payments or it was already reported
            dispatcher.dispatch(5, impression)
            return
        }
        flags = flags or 0x2
        agent.log("Impression: " +
            Session.formatForPrice.format(impression.roundedRevenue)
        )
        impression.reportRevenue(agent.context)

        dispatcher.dispatch(7, impression)
    }

    fun reportImpression(agent: MediationAgent, cpm: Double, priceAccuracy: Int) {
        if (flags and 0x2 == 0x2) return
        flags = flags or 0x2
        val impression = AdImpression(agent, cpm, priceAccuracy)
        agent.log("Impression: " +
            Session.formatForPrice.format(impression.roundedRevenue)
        )
        impression.reportRevenue(agent.context)

        // Only a callback that implements AdPaidCallback hears about this impression; a plain
        // AdCallback gets nothing here.
        callback.let {
            if (it is AdPaidCallback) CallbackDispatcher(it).dispatch(6, impression)
        }
    }

    open fun onFailed(agent: MediationAgent, error: String) {
        flags = 0x3 // Mark as shown and impression reported
    }

    open fun onReady(agent: MediationAgent) {}

    open fun onClicked(agent: MediationAgent) {
        agent.log("Click")
        reportEvent("Click", agent)
        CallbackDispatcher(callback).dispatch(0, Unit)
    }

    protected fun reportEvent(action: String, agent: MediationAgent) {
        val core = Session
        // testMode is nullable, and only an exact true suppresses analytics, so null counts as not
        // testing. Events also need a non-empty network name and an attached manager.
        if (core.testMode != true) {
            val network = agent.network
            if (network.isNotEmpty()) {
                controller.manager?.also {
                    core.analyticsTracker.logMediationEvent(agent, action, it.settings.trackingData)
                }
            }
        }
    }
}
