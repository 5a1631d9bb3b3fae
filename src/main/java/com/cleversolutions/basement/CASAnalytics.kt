package com.cleversolutions.basement

import android.os.Bundle

/**
 * Analytics events of the library. Set [handler] to receive them; without one they go to
 * Firebase Analytics when the app has it.
 */
object CASAnalytics {

    interface Handler {
        fun log(eventName: String, content: Bundle)
    }

    @JvmStatic
    var handler: Handler? = null

    @JvmStatic
    var eventNameForImpressions = "CAS_Impression"

    @JvmStatic
    var eventNameForMediation = "CAS_Mediation"

    @JvmStatic
    var eventNameForErrors = "CAS_Errors"
}
