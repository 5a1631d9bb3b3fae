/*
 * Holds one process-wide LastPageAgent reference, exposed to Java as a static field.
 */
package com.cleversolutions.internal.lastpagead

internal object LastPageHolder {

    @JvmField
    var sharedLoader: LastPageAgent? = null

}
