package com.cleversolutions.ads

/** Load result of one ad (app-open ads). */
interface LoadAdCallback {
    fun onAdLoaded()
    /**
     * Gets an AdError, whereas AdLoadCallback gets only a message.
     */
    fun onAdFailedToLoad(error: AdError)
}
