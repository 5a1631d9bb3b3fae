/*
 * Holds one video agent per zone and passes each SAVideoAd event to the agent stored for that
 * placement. A later load for the same zone replaces the earlier agent, and this object never
 * removes entries.
 */
package com.cleversolutions.adapters.awesome

import java.util.HashMap

import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAInterface
import tv.superawesome.sdk.publisher.SAVideoAd

// SAVideoAd has a single global listener, so events are routed to agents by zone
internal object VideoEventRouter : SAInterface {

    private val agents = HashMap<Int, InterstitialAgent>()

    fun load(agent: InterstitialAgent) {
        agents[agent.zoneId] = agent
        SAVideoAd.setListener(this)
        if (SAVideoAd.hasAdAvailable(agent.zoneId)) agent.onAdLoaded()
        else SAVideoAd.load(agent.zoneId, agent.findActivity())
    }

    override fun onEvent(placement: Int, event: SAEvent?) {
        val agent = agents[placement]
        if (agent != null) agent.onEvent(placement, event)
        else for (entry in agents) {
            entry.value.warning("Event ${event?.name} ignored for placement: $placement")
            break
        }
    }
}
