/*
 * Declares what a mediation host gives its units and agents: the context, ad type, optional ad
 * size, unit change notification and logging. unregisterAgent has an empty default body, so
 * implementations need not override it.
 */
package com.cleversolutions.internal.mediation

import android.content.Context
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationUnit

internal interface MediationHost {

    val context: Context

    val adType: AdType

    fun notifyUnitChanged(unit: MediationUnit)

    fun logWarning(message: String, unit: MediationUnit)

    /**
     * [isInfo] defaults to false, so callers can leave it out.
     */
    fun logMessage(message: String, unit: MediationUnit, isInfo: Boolean = false)

    val adSize: AdSize?

    fun unregisterAgent(agent: MediationAgent) {}
}
