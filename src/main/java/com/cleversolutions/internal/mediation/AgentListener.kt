package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.MediationAgent

/**
 * Hears the end of an agent's load, on the library's thread.
 */
interface AgentListener {
    fun onLoaded(agent: MediationAgent)

    /**
     * LoadTimer also calls this when the agent does not answer in time.
     */
    fun onFailedToLoad(agent: MediationAgent)
}
