/*
 * Holds a waterfall slot with a fixed cpm and status code 1, the code on which Waterfall.run
 * creates a real agent; it never reports a cached ad or allows a request.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationUnit

class PlaceholderUnit(info: MediationInfo, override val cpm: Double) : MediationUnit(info) {

    init {
        statusCode = 1
    }

    override val isAdCached: Boolean
        get() = false

    override val isRequestAllowed: Boolean
        get() = false

    override val creativeIdentifier: String?
        get() = null
}
