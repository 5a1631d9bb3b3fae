package com.cleversolutions.internal.mediation

/**
 * Metadata key prefix of a network: extras `<prefix>_gdpr` and `<prefix>_ccpa` answer for it.
 */
internal object MediationNameKeys {
    /**
     * Kotlin's lowercase() is locale-independent: "AdMob" gives "admob", so the extras are
     * "admob_gdpr" and "admob_ccpa".
     */
    fun keyFor(network: String): String = network.lowercase()
}
