package com.cleversolutions.basement

import android.os.Handler

/**
 * A job posted to a [Handler], which [cancel] removes while it still waits.
 */
class CASJob internal constructor(
    private val handler: Handler,
    private val action: Runnable
) {
    fun cancel() {
        // Removes every pending post of this runnable; once it has run, nothing happens.
        handler.removeCallbacks(action)
    }
}
