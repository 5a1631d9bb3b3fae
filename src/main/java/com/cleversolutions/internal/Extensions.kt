package com.cleversolutions.internal

import android.content.Context
import android.content.pm.PackageInfo
import android.util.Log
import com.cleversolutions.basement.CASEvent
import java.security.MessageDigest

/**
 * Runs the queued actions in the order they were added and clears the queue.
 */
internal fun CASEvent<Runnable>.runAll() {
    // The head is read before clear(), so the queue is already empty while its actions run.
    var node = root
    clear()
    while (node != null) {
        try {
            node.value.run()
        } catch (t: Throwable) {
            Log.e("CAS", "Run action", t)
        }
        node = node.next
    }
}

/**
 * Text of an adapter state (see MediationAdapter.state).
 */
internal fun getStateMessage(state: Int): String = when (state) {
    0 -> "Initialized"
    1 -> "Not initialized"
    2 -> "Initializing"
    3 -> "Initialization failed"
    4 -> "SDK not found or invalid"
    5 -> "Disabled"
    else -> "Unknown state $state"
}

internal val Context.packageInfo: PackageInfo
    get() = packageManager.getPackageInfo(packageName, 0)

/**
 * MD5 hash of the text as hexadecimal digits.
 */
internal fun String.toIdHash(): String {
    // Kotlin's toByteArray uses UTF-8. The 16 digest bytes give 32 lowercase hex digits, and a
    // byte of -1 gives "ff".
    val digest = MessageDigest.getInstance("MD5").digest(toByteArray())
    return digest.joinToString("") { "%02x".format(it) }
}
