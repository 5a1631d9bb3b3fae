package com.cleversolutions.internal.services

import android.app.Activity

/**
 * Listener of the foreground [Activity] changes.
 * Events are dispatched by [ActivityTracker].
 */
internal interface ActivityListener {
    fun onActivityResumed(activity: Activity)

    fun onActivityDestroyed(activity: Activity)
}
