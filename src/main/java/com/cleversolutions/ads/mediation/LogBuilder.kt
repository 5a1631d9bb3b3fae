package com.cleversolutions.ads.mediation

/**
 * Builder of a log line that starts with a prefix.
 */
object LogBuilder {
    @JvmStatic
    fun create(prefix: String): StringBuilder = StringBuilder(prefix)

    @JvmStatic
    fun newBuilder(prefix: String): StringBuilder = create(prefix)
}
