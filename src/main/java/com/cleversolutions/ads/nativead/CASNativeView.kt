/*
 * Builds the view tree of a native ad from a MediationNativeAdContent on each renderAd call. The
 * tree is a vertical column with the optional media above a horizontal row of icon, text column
 * and call-to-action button, and the network's AdChoices view is laid over it. The asset
 * properties expose the views just created, or null for each missing asset.
 */
package com.cleversolutions.ads.nativead

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationNativeAdContent
import com.cleversolutions.internal.AdErrorCodes

/**
 * Draws a native ad in the space of a banner size: a row of icon, texts and call to action,
 * with the media above it when the size is at least 250 dp high. An asset view is null when
 * the ad has no such asset.
 */
class CASNativeView(context: Context) : FrameLayout(context) {
    var headlineView: TextView? = null
        private set
    var bodyView: TextView? = null
        private set
    var callToActionView: Button? = null
        private set
    var iconView: ImageView? = null
        private set
    var mediaView: View? = null
        private set
    var advertiserView: TextView? = null
        private set
    var storeView: TextView? = null
        private set
    var priceView: TextView? = null
        private set
    var starRatingView: RatingBar? = null
        private set

    fun renderAd(content: MediationNativeAdContent, size: AdSize) {
        // Clears the previous ad, so a second call replaces the old views instead of stacking on
        // them; each asset property is reassigned below, so none keeps a view from the old ad.
        removeAllViews()
        layoutParams = LayoutParams(size.widthPixels(context), size.heightPixels(context))
        setBackgroundColor(Color.WHITE)
        val density = resources.displayMetrics.density
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

        mediaView = if (size.height >= 250) content.createMediaContentView(context) else null
        // Height 0 with weight 1 gives the media all the column height left over after the row,
        // which is added later and so sits below it.
        mediaView?.let { root.addView(it, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)) }

        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // Icon side in pixels is the full height for sizes under 90 dp, else 50 dp; a 50 dp banner
        // at density 2 gives 100 px, and a 250 dp size at density 3 gives 150 px.
        val iconSize = ((if (size.height < 90) size.height else 50) * density).toInt()
        iconView = if (content.icon != null || content.iconUri != null) ImageView(context).apply {
            val icon = content.icon
            if (icon != null) setImageDrawable(icon)
            else AdErrorCodes.loadImage(this, content.iconUri)
            row.addView(this, LinearLayout.LayoutParams(iconSize, iconSize))
        } else null

        val texts = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        headlineView = textView(content.headline, texts)?.apply { setTypeface(typeface, Typeface.BOLD) }
        bodyView = textView(content.body, texts)
        advertiserView = textView(content.advertiser, texts)
        storeView = textView(content.store, texts)
        priceView = textView(content.price, texts)
        starRatingView = content.starRating?.let {
            RatingBar(context, null, android.R.attr.ratingBarStyleSmall).apply {
                numStars = 5
                stepSize = 0.1f
                rating = it.toFloat()
                texts.addView(this)
            }
        }
        // Zero width with weight 1 gives the texts whatever the row has left after the icon and
        // button, so long texts shrink and ellipsize instead of pushing the button out.
        row.addView(texts, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        callToActionView = content.callToAction?.let {
            Button(context).apply {
                text = it
                row.addView(this)
            }
        }
        root.addView(row)
        addView(root, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        content.adChoicesContent?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            // It is added last to the FrameLayout, so it draws over the ad; it keeps the network's
            // own size when one is set, else it wraps its content.
            addView(it, LayoutParams(it.layoutParams?.width ?: LayoutParams.WRAP_CONTENT,
                it.layoutParams?.height ?: LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        }
    }

    private fun textView(text: String?, parent: LinearLayout): TextView? {
        // Missing or empty text yields no view, which leaves the property null and takes no space
        // in the column.
        if (text.isNullOrEmpty()) return null
        return TextView(context).apply {
            this.text = text
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            parent.addView(this)
        }
    }
}
