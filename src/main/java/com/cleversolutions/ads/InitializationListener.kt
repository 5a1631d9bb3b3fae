package com.cleversolutions.ads

/** Told once a manager's initialization ends, see [InitialConfiguration]. */
fun interface InitializationListener {
    /**
     * config.error is null when initialization succeeded.
     */
    fun onCASInitialized(config: InitialConfiguration)
}
