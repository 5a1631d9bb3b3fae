package com.cleversolutions.internal

import android.app.Activity
import android.content.pm.ActivityInfo
import android.net.Uri
import android.widget.ImageView
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.internal.services.AdsCore

internal object AdErrorCodes {

    /** Text of an [AdError] code. */
    fun message(code: Int): String = AdError(code).message

    fun messageOf(code: Int): String = message(code)

    /** Text of an adapter state. */
    fun describe(state: Int): String = getStateMessage(state)

    /**
     * Flags 0: the info comes without its meta-data.
     */
    fun getActivityInfo(activity: Activity): ActivityInfo =
        activity.packageManager.getActivityInfo(activity.componentName, 0)

    /** Runs the queued actions and clears the queue. */
    fun clearEvent(event: CASEvent<Runnable>) = event.runAll()

    /**
     * Base delay in milliseconds of automatic load retries: shorter for the faster
     * loading modes (0, 1), longer for the heavier ones (3, 4).
     */
    fun retryDelay(settings: AdsSettings): Long = when (settings.loadingMode) {
        // Modes 0 and 1 wait 5 s, 3 and 4 wait 20 s, mode 2 and any other 10 s.
        0, 1 -> 5000L
        3, 4 -> 20000L
        else -> 10000L
    }

    /** Loads the image at [uri] into [view] with the core's Picasso client. */
    fun loadImage(view: ImageView, uri: Uri) {
        // Picasso loads asynchronously; the view is filled when the image arrives.
        AdsCore.picassoClient.load(uri).into(view)
    }
}
