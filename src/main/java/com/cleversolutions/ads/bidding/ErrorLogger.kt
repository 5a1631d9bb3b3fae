package com.cleversolutions.ads.bidding

import android.util.Log

/**
 * Logs a caught error: [message] followed by the error, with [cause]'s stack trace.
 * [e] and [logError] are the same call.
 */
object ErrorLogger {
    @JvmStatic
    fun log(error: Throwable, message: String, tag: String, cause: Throwable) {
        // The error is appended through its toString; cause supplies the stack trace.
        Log.e(tag, message + error, cause)
    }

    @JvmStatic
    fun e(error: Throwable, message: String, tag: String, cause: Throwable) =
        log(error, message, tag, cause)

    @JvmStatic
    fun logError(error: Throwable, message: String, tag: String, cause: Throwable) =
        log(error, message, tag, cause)
}
