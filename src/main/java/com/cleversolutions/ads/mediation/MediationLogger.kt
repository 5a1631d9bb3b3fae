package com.cleversolutions.ads.mediation

import android.util.Log

/** Log lines of the mediation, tagged by the format or unit they concern. */
object MediationLogger {
    /**
     * Logs "[tag][separator][message]" under [logTag] with [priority] (a [Log] priority).
     */
    @JvmStatic
    fun log(tag: String, separator: Char, message: String, priority: Int, logTag: String) {
        // Log.println adds nothing between the parts; the separator char is the only divider.
        Log.println(priority, logTag, tag + separator + message)
    }
}
