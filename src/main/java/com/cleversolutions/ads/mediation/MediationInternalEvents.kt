package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType

/**
 * Debug access to a manager's mediation units of a format.
 */
interface MediationInternalEvents {

    interface Handler {
        /** [eventType]: 1 bidding, 2 waterfall. */
        fun onEvent(unit: MediationUnit, eventType: Int)
    }

    fun setHandler(handler: Handler?, type: AdType, size: AdSize?)

    /**
     * bidding picks the bidding round's units instead of the waterfall's.
     */
    fun getData(type: AdType, bidding: Boolean, size: AdSize?): List<MediationUnit>?

    @Deprecated("Will be removed in the future")
    fun getInternalRef(type: AdType, bidding: Boolean, size: AdSize?): Any?
}
