package com.cleversolutions.ads

/** Load results of a manager's formats, see [MediationManager.getOnAdLoadEvent]. */
interface AdLoadCallback {
    fun onAdLoaded(type: AdType)
    /**
     * The error message may be null.
     */
    fun onAdFailedToLoad(type: AdType, error: String?)
}
