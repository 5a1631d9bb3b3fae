package com.cleversolutions.ads

/**
 * Consent dialog options of a manager; `ConsentFlow(false)` turns the dialog off.
 */
class ConsentFlow @JvmOverloads constructor(val isEnabled: Boolean = true) {

    var privacyPolicyUrl: String? = null
        private set

    /**
     * Returns this so calls chain. A null url clears the policy link.
     */
    fun withPrivacyPolicy(url: String?): ConsentFlow {
        privacyPolicyUrl = url
        return this
    }
}
