/*
 * Forwards Google Mobile Ads full-screen and paid events to one MediationAgent: each content event
 * calls the agent's matching method, and paid values go through reportRevenue.
 */
package com.cleversolutions.adapters.admob

import com.cleversolutions.ads.mediation.MediationAgent
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener

internal class AdMobAgentCallback(private val agent: MediationAgent) : FullScreenContentCallback(),
    OnPaidEventListener {
    override fun onAdClicked() {
        agent.onAdClicked()
    }

    override fun onAdDismissedFullScreenContent() {
        agent.onAdClosed()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        // The whole AdError is converted to text, not only its message.
        agent.showFailed(adError.toString())
    }

    override fun onAdImpression() {
        agent.onAdShown()
    }

    override fun onPaidEvent(adValue: AdValue) {
        reportRevenue(agent, adValue)
    }
}
