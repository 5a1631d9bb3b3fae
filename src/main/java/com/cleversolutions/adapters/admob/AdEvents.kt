/*
 * Maps AdMob paid events and load errors onto MediationAgent calls; the load callbacks in this
 * package all send their failures through reportLoadFailure.
 */
package com.cleversolutions.adapters.admob

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.mediation.MediationAgent
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError

internal fun reportRevenue(agent: MediationAgent, value: AdValue) {
    var revenue = agent.cpm
    var divider = 1000.0
    var precisionType = 0
    // Only USD values with a nonzero precision type use the reported amount, so 1,500,000 micros
    // becomes 1.5; otherwise the agent's cpm is divided by 1000, so a cpm of 2.0 reports 0.002
    // with precision 0.
    if (value.currencyCode == "USD" && value.precisionType != 0) {
        revenue = value.valueMicros.toDouble()
        divider = 1000000.0
        precisionType = if (value.precisionType == 3)
            1
        else
            0
    }
    agent.onAdRevenuePaid(revenue / divider, precisionType)
}

internal fun reportLoadFailure(agent: MediationAgent, error: LoadAdError) {
    // Any error code not listed here falls to the internal-error branch.
    when (error.code) {
        2 -> {
            agent.onAdFailedToLoad("No connection", AdError.CODE_NO_CONNECTION)
        }
        3, 9 -> {
            agent.onAdFailedToLoad("No Fill", AdError.CODE_NO_FILL)
        }
        1, 8, 10, 11 -> {
            agent.onAdFailedToLoad(error.message,
                AdError.CODE_CONFIGURATION_ERROR,
                360f)
        }
        else -> {
            agent.onAdFailedToLoad(error.message, AdError.CODE_INTERNAL_ERROR)
        }
    }
}
