/*
 * Wraps a locally held last-page ad as a banner agent so the mediation layer can show it like any
 * network banner. The constructor registers the agent with the host at a zero price, builds a
 * native view from LastPageNativeContent and routes clicks on its call-to-action and icon to this
 * agent. Loading needs no network round trip: requestAd reports success at once and the ad always
 * counts as cached. A click reports itself and then opens the destination URL with a view intent.
 */
package com.cleversolutions.internal.lastpagead

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.android.R
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.ErrorMessages
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationNativeAdContent
import com.cleversolutions.ads.nativead.CASNativeView
import com.cleversolutions.internal.mediation.MediationHost
import com.cleversolutions.internal.mediation.NetworkInfo
import com.cleversolutions.internal.services.AdsCore

internal class LastPageBannerAgent(
    context: Context,
    private val adContent: LastPageAdContent,
    manager: MediationHost
) : MediationBannerAgent(), View.OnClickListener {

    val nativeView: CASNativeView

    init {
        // The network label is fixed at construction, so an agent built while offline keeps
        // reporting NoNet after the connection returns.
        val netState = if (AdsCore.networkStateManager.isConnected()) {
            "WithNet"
        } else "NoNet"
        initManager(manager, 0.0, NetworkInfo("LastPage", netState, lvl = 12))
        priceAccuracy = 2
        nativeView = CASNativeView(context)
        val nativeContent: MediationNativeAdContent = LastPageNativeContent(adContent)
        val logoDrawable = ResourcesCompat.getDrawable(context.resources, R.drawable.cas_logo_horizontal, context.theme)
        // Without the logo drawable no ad-choices view is set and the ad renders without it.
        if (logoDrawable != null) {
            val displayMetrics = context.resources.displayMetrics
            nativeContent.adChoicesContent = ImageView(context).apply {
                setImageDrawable(logoDrawable)
                // Converts 20 by 10 dp to pixels with rounding; at density 2.0 the logo is
                // (40.5).toInt() = 40 px wide and (20.5).toInt() = 20 px tall.
                layoutParams = FrameLayout.LayoutParams(
                    (displayMetrics.density * 20 + 0.5f).toInt(),
                    (displayMetrics.density * 10 + 0.5f).toInt(),
                )
            }
        }
        nativeView.renderAd(nativeContent, size)
        // Either view may be absent from the rendered layout, hence the safe calls.
        nativeView.callToActionView?.setOnClickListener(this)
        nativeView.iconView?.setOnClickListener(this)
    }

    override val view: View
        get() = nativeView

    override fun onClick(v: View) {
        if (adContent.destinationURL.isEmpty()) {
            warning("Click ad URL is empty")
            return
        }
        try {
            // The click is reported before the intent is built, so it counts even if opening the
            // URL then fails.
            onAdClicked()
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(adContent.destinationURL))
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
            // that is not an Activity.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent, null)
        } catch (e: Throwable) {
            ErrorLogger.logError(e, ErrorMessages.concat("Open url", ": "), "CAS", e)
        }
    }

    override val versionInfo: String get() = ""

    override val isAdCached: Boolean get() = true

    override fun requestAd() {
        onAdLoaded()
    }

}
