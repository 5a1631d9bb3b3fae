package com.cleversolutions.ads

/** Told each status change of a mediation unit, see [MediationManager.getOnStatusChanged]. */
interface AdStatusListener {
    /**
     * The status and error can be read from the unit passed in.
     */
    fun onAdStatusChanged(unit: AdStatusHandler)
}
