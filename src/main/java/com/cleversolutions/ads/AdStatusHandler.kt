package com.cleversolutions.ads

/**
 * State of a mediation unit and of an ad impression.
 */
interface AdStatusHandler {
    val adType: AdType
    val network: String
    val versionInfo: String
    val identifier: String
    val impressionDepth: Int
    val lifetimeRevenue: Double
    val isAdCached: Boolean
    val status: String
    val error: String
    /** 0 estimated, 1 exact (bid), 2 unknown. */
    val priceAccuracy: Int
    /**
     * Read it together with priceAccuracy, which tells an estimate from a bid price.
     */
    val cpm: Double
    val creativeIdentifier: String?
    fun toggleIgnoreMode()
}
