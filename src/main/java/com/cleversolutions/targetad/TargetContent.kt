package com.cleversolutions.targetad

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable

/**
 * One ad: the image to show and the link to open on click.
 */
internal class TargetContent(val image: String, val url: String) {
    companion object {
        fun createPlaceholder(): Drawable = ColorDrawable(0xFF1976D2.toInt())
    }
}
