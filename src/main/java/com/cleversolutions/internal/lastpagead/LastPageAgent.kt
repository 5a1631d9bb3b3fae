/*
 * Wraps a LastPageAdContent as a mediation agent whose load succeeds at once and whose show builds
 * its whole screen in code. showAd centers the rendered native view on a black fullscreen dialog
 * with a close button at the top end. The dialog field is the only state: it is set by showAd and
 * cleared by onDismiss or disposeAd. Every dismissal through the close button or back key reaches
 * onDismiss, which reports the close. disposeAd removes that listener first, so a disposal closes
 * the window without reporting a close.
 */
package com.cleversolutions.internal.lastpagead

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.ErrorMessages
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.nativead.CASNativeView
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.mediation.MediationHost
import com.cleversolutions.internal.mediation.NetworkInfo
import com.cleversolutions.internal.services.AdsCore

/**
 * Fullscreen agent that shows the host-supplied last-page content as a native view in a
 * fullscreen dialog with a close button; like the banner twin it is always cached, and its
 * call-to-action and icon open the destination URL.
 */
internal class LastPageAgent(
    private val adContent: LastPageAdContent,
    manager: MediationHost
) : MediationAgent(), View.OnClickListener, DialogInterface.OnDismissListener {

    private var dialog: Dialog? = null

    init {
        // Connectivity is read once, at construction, and is never updated afterwards.
        val netState = if (AdsCore.networkStateManager.isConnected()) {
            "WithNet"
        } else "NoNet"
        initManager(manager, 0.0, NetworkInfo("LastPage", netState, lvl = 12))
        priceAccuracy = 2
    }

    override val versionInfo: String get() = ""

    override val isAdCached: Boolean get() = true

    override fun requestAd() {
        // There is nothing to fetch, so the load reports success at once.
        onAdLoaded()
    }

    override fun showAd() {
        val activity = findActivity()
        val nativeView = CASNativeView(activity)
        nativeView.renderAd(LastPageNativeContent(adContent), AdSize.MEDIUM_RECTANGLE)
        nativeView.callToActionView?.setOnClickListener(this)
        nativeView.iconView?.setOnClickListener(this)
        val root = FrameLayout(activity)
        root.setBackgroundColor(Color.BLACK)
        root.addView(nativeView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
        ))
        val close = ImageButton(activity)
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        close.setBackgroundColor(Color.TRANSPARENT)
        // Safe-call, because disposeAd may already have cleared the field.
        close.setOnClickListener { dialog?.dismiss() }
        root.addView(close, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END
        ))
        dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(root)
            // Cancelable, so the back key also dismisses the dialog and ends up in onDismiss.
            setCancelable(true)
            setOnDismissListener(this@LastPageAgent)
            show()
        }
        // Reported right after show() is called, not when the window is first drawn.
        onAdShown()
    }

    override fun onClick(v: View) {
        // An empty URL reports no click and opens nothing.
        if (adContent.destinationURL.isEmpty()) {
            warning("Click ad URL is empty")
            return
        }
        try {
            // The click is counted before the intent is built, so it still counts if the URL
            // cannot be opened. That failure is only logged.
            onAdClicked()
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(adContent.destinationURL))
            val context = v.context
            // A context that is not an activity needs NEW_TASK to start an activity.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent, null)
        } catch (e: Throwable) {
            ErrorLogger.logError(e, ErrorMessages.concat("Open url", ": "), "CAS", e)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        this.dialog = null
        onAdClosed()
    }

    override fun disposeAd() {
        val shown = dialog ?: return
        // Cleared at once on the calling thread, while the dismiss itself is posted to the main
        // thread.
        dialog = null
        CASHandler.main {
            // Detached first, so this dismissal does not reach onDismiss and report a close.
            shown.setOnDismissListener(null)
            shown.dismiss()
        }
    }
}
