package com.cleversolutions.ads.mediation

/**
 * Hears the end of an adapter's initialization, successful or not (see [MediationAdapter.state]).
 */
interface MediationInitListener {
    /**
     * Read wrapper.state to tell success from failure.
     */
    fun onMediationInitialized(wrapper: MediationAdapter)
}
