/*
 * Maps numeric ad error codes to fixed English messages and back. One private table serves both
 * directions, so a new code needs both a constant and an entry in that table.
 */
package com.cleversolutions.ads

/**
 * An ad error: a [code] and its [message]. Built from a message, the code is the one whose
 * message it is (0 when none is).
 */
class AdError(val code: Int) {

    /**
     * The reverse lookup scans the table for an exact text match. Any text not in it, such as
     * "Timeout " with a trailing space, gives code 0.
     */
    constructor(message: String) : this(MESSAGES.entries.firstOrNull { it.value == message }?.key ?: 0)

    /**
     * This is computed on each read. A code missing from the table, such as 5 or 1003, falls back
     * to the code-0 text, so reading it does not throw.
     */
    val message: String
        get() = MESSAGES[code] ?: MESSAGES.getValue(0)

    override fun toString(): String = message

    companion object {
        const val CODE_INTERNAL_ERROR = 0
        const val CODE_NO_CONNECTION = 2
        const val CODE_NO_FILL = 3
        const val CODE_TIMEOUT = 4
        const val CODE_CONFIGURATION_ERROR = 6
        const val CODE_NOT_READY = 1001
        const val CODE_MANAGER_IS_DISABLED = 1002
        const val CODE_REACHED_CAP = 1004
        const val CODE_INTERVAL_NOT_YET_PASSED = 2001
        const val CODE_ALREADY_DISPLAYED = 2002
        const val CODE_APP_IS_PAUSED = 2003

        private val MESSAGES = mapOf(
            CODE_INTERNAL_ERROR to "Internal error",
            CODE_NO_CONNECTION to "No internet connection detected",
            CODE_NO_FILL to "No Fill",
            CODE_TIMEOUT to "Timeout",
            CODE_CONFIGURATION_ERROR to "Invalid configuration",
            CODE_NOT_READY to "Ad are not ready",
            CODE_MANAGER_IS_DISABLED to "Manager is disabled",
            CODE_REACHED_CAP to "Reached cap for user",
            CODE_INTERVAL_NOT_YET_PASSED to "Intervals between impressions Ad has not yet passed",
            CODE_ALREADY_DISPLAYED to "Ad already displayed",
            CODE_APP_IS_PAUSED to "Application is paused"
        )
    }
}
