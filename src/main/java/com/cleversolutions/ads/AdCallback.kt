package com.cleversolutions.ads

/** Events of a shown ad, delivered on the main thread. */
interface AdCallback {
    /**
     * The handler carries the impression's network, cpm and price accuracy.
     */
    fun onShown(ad: AdStatusHandler)
    fun onShowFailed(message: String)
    fun onClicked()
    fun onComplete()
    fun onClosed()
}
