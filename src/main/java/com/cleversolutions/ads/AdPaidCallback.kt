package com.cleversolutions.ads

/** An [AdCallback] that is also told the revenue of each impression. */
interface AdPaidCallback : AdCallback {
    /**
     * The handler carries the impression's cpm and priceAccuracy.
     */
    fun onAdRevenuePaid(ad: AdStatusHandler)
}
