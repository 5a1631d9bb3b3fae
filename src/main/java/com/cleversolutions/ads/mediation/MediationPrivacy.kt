package com.cleversolutions.ads.mediation

/**
 * Privacy answers for one network; null when unknown.
 */
interface MediationPrivacy {
    /**
     * Asked per network name, so answers may differ between networks.
     */
    fun hasConsentGDPR(net: String): Boolean?
    fun isAppliesCOPPA(net: String): Boolean?
    fun isOutSaleCCPA(net: String): Boolean?
}
