/*
 * Maps a LastPageAdContent onto native ad fields so a native view can render the last-page ad.
 * Empty icon or image URLs leave the matching URI unset, and without an image URL no media view is
 * created.
 */
package com.cleversolutions.internal.lastpagead

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.mediation.MediationNativeAdContent
import com.cleversolutions.internal.AdErrorCodes

internal class LastPageNativeContent(
    private val content: LastPageAdContent
) : MediationNativeAdContent() {

    init {
        headline = content.headline
        body = content.adText
        callToAction = "Details"
        if (content.iconURL.isNotEmpty()) {
            iconUri = Uri.parse(content.iconURL)
        }
        if (content.imageURL.isNotEmpty()) {
            mediaImageUri = Uri.parse(content.imageURL)
        }
        // Width over height: an image 700 px wide is laid out about 300 px tall.
        mediaContentAspectRatio = 2.3333333f
    }

    override fun createMediaContentView(context: Context): View? {
        // The image URL is parsed again here rather than reusing mediaImageUri.
        return if (content.imageURL.isEmpty()) null else ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            val uri = Uri.parse(content.imageURL)
            AdErrorCodes.loadImage(this, uri)
        }
    }
}
