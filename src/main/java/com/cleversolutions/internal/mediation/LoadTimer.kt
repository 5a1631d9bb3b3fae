package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob

/**
 * Starts one agent's request and waits for it; when the agent does not answer in time, it is
 * marked with status 4 (timeout) and its load listener hears a failure.
 */
internal class LoadTimer : Runnable {
    private var agent: MediationAgent? = null
    private var job: CASJob? = null

    val isActive: Boolean
        get() = agent != null

    fun isWaitingFor(agent: MediationAgent): Boolean = this.agent == agent

    /** A throw from the request cancels the timer and reaches the caller. */
    fun start(agent: MediationAgent) {
        // Cancelling first keeps an earlier agent's timeout from hitting this one.
        cancel()
        this.agent = agent
        agent.statusCode = 2
        // Posted before requestAd, so the timeout counts from the start of the request.
        job = CASHandler.post(LOAD_TIMEOUT_MILLIS, this)
        try {
            agent.requestAd()
        } catch (e: Throwable) {
            // The request may already have moved the timer to another agent; only clear it when it
            // still waits for this one.
            if (this.agent == agent) cancel()
            throw e
        }
    }

    fun cancel() {
        job?.cancel()
        job = null
        agent = null
    }

    override fun run() {
        val agent = agent ?: return
        // Cancelled first, so the listener sees no active timer and may start another agent.
        cancel()
        // Like a failed load, the timed out agent waits before its next request.
        agent.onRequestFailed("Timeout", AdError.CODE_TIMEOUT, MediationAgent.FAILED_LOAD_DELAY)
        // Set after onRequestFailed, so the listener sees 4 whatever that call set.
        agent.statusCode = 4
        agent.loadListener?.onFailedToLoad(agent)
    }

    private companion object {
        /**
         * 30 seconds.
         */
        const val LOAD_TIMEOUT_MILLIS = 30_000L
    }
}
