/*
 * Shows a consent dialog over the current Activity and turns the user's choice into saved consent.
 * The presenter registers itself as an Activity listener when it is created. Each resume or
 * destroy of the tracked Activity updates the stored Activity and re-runs the presenter on the
 * main thread through CASHandler.main. run() dismisses any dialog already shown, then builds and
 * styles a new one, or returns and waits when there is no live Activity. A click on accept or
 * decline dismisses the dialog and posts finishConsent, and a failure while building the dialog
 * counts as a decline.
 */
package com.cleversolutions.internal.consent

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.PaintDrawable
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.cleversolutions.ads.android.R
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.ErrorMessages
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.services.ActivityListener
import com.cleversolutions.internal.services.Session

@Suppress("DEPRECATION")
internal class ConsentDialogPresenter(
    private var activity: Activity?
) : View.OnClickListener, Runnable, ActivityListener {

    /**
     * The dialog on screen, or null. Both run and dispatchResult dismiss and clear it first, so
     * this presenter keeps at most one dialog open.
     */
    private var dialog: Dialog? = null

    init {
        // Registration happens at construction, so Activity callbacks keep arriving until
        // finishConsent removes this presenter; nothing else in the class unregisters it.
        Session.activityTracker.listeners.add(this)
    }

    /**
     * Only the two consent buttons are handled; a null view or any other id is ignored. The button
     * is disabled before dispatching, so a repeated tap on it does not dispatch a second result.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.consentAccept -> {
                v.isEnabled = false
                dispatchResult(true)
            }
            R.id.consentDecline -> {
                v.isEnabled = false
                dispatchResult(false)
            }
        }
    }

    /**
     * Because the old dialog is dismissed first, each resume replaces it with one built for the
     * newly stored Activity. A null or finishing Activity ends the pass with no dialog, and the
     * next onActivityResumed runs it again.
     */
    override fun run() {
        val core = Session
        dialog?.dismiss()
        dialog = null
        val activity = activity
        if (activity == null || activity.isFinishing) {
            if (core.isDebugMode) {
                Log.d("CAS", "The consent flow is waiting for the Activity.")
            }
            return
        }

        try {
            val dialog = DialogFactory.create(activity)
            styleDialog(dialog, activity)
            dialog.show()
            this.dialog = dialog
        } catch (e: Throwable) {
            // Any exception while inflating, styling or showing is treated as a decline, so the
            // flow still finishes and saves false.
            ErrorLogger.log(e, ErrorMessages.join("Create GDPR dialog failed", ": "), "CAS", e)
            dispatchResult(false)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Drops the destroyed Activity and runs again so its dialog is dismissed; the flow then
        // waits for a resume.
        if (activity == this.activity) {
            this.activity = null
            CASHandler.main(this)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // Every resumed Activity becomes the host, even while a dialog shows on another one; run
        // then moves the dialog over.
        this.activity = activity
        CASHandler.main(this)
    }

    /**
     * Dismissal happens at once, while saving the consent is posted through CASHandler.post rather
     * than run inline.
     */
    private fun dispatchResult(accepted: Boolean) {
        dialog?.dismiss()
        dialog = null
        CASHandler.post { finishConsent(this, accepted) }
    }

    /**
     * Uses the theme's colorPrimary for the logo tint, link color and accept button when the
     * Activity theme resolves it, otherwise the fixed fallback, and fills in the body text and
     * agreement rows.
     */
    private fun styleDialog(dialog: Dialog, activity: Activity) {
        var hasColorPrimary = false
        val colorPrimary = run {
            val outValue = TypedValue()
            // With resolveRefs true, a reference attribute is followed, and outValue.data is then
            // taken as the ARGB color.
            if (activity.theme?.resolveAttribute(R.attr.colorPrimary, outValue, true) == true) {
                hasColorPrimary = true
                return@run outValue.data
            }
            // Fallback to blue by Color.rgb(25, 118, 210)
            return@run 0xFF1976D2.toInt()
        }

        dialog.findViewById<ImageView>(R.id.protectionLogo)?.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN)

        dialog.findViewById<TextView>(R.id.consentBody)?.apply {
            // The body is assembled as HTML so that the privacy policy URL becomes an anchor. The
            // app name comes from the package manager, not from the layout.
            buildString {
                append(activity.packageManager.getApplicationLabel(activity.applicationInfo))
                append(" personalizes your advertising experience by showing you ads " +
                        "that our partners believe are more relevant and useful to you. " +
                        "Refer to our ")
                append("<a href=\"")
                append(Session.consentManager.getPrivacyPolicyUrl())
                append("\">Privacy Policy</a>")
                append(" for details.")
            }.let {
                text = if (Build.VERSION.SDK_INT >= 24)
                    // The fromHtml mode flag is passed on API 24 and above; older APIs only
                    // have the one-argument overload.
                    Html.fromHtml(it, Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE)
                else
                    @Suppress("DEPRECATION")
                    Html.fromHtml(it) // ktlint-disable
            }
            // LinkMovementMethod is what makes the anchor respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
            setLinkTextColor(colorPrimary)
        }

        dialog.findViewById<Button>(R.id.consentAccept)?.apply {
            setOnClickListener(this@ConsentDialogPresenter)
            // Tinting keeps the button's own background shape but needs API 21. Without a resolved
            // theme color, or below API 21, the background is replaced by a PaintDrawable with a
            // 100-pixel corner radius.
            if (hasColorPrimary && Build.VERSION.SDK_INT >= 21) {
                backgroundTintList = ColorStateList.valueOf(colorPrimary)
            } else {
                background = PaintDrawable(colorPrimary).apply {
                    setCornerRadius(100f)
                }
            }
            // Text is black when luminance is at least 0.5 and white otherwise. Below API 24 the
            // same weights are applied to channels scaled to 0..1 without linearization. For
            // example, the fallback color gives 0.098*0.2126 + 0.463*0.7152 + 0.824*0.0722 ≈ 0.41,
            // so its text is white.
            setTextColor(
                if (Build.VERSION.SDK_INT >= 24) {
                    @Suppress("NewApi")
                    if (Color.luminance(colorPrimary) >= 0.5)
                        Color.BLACK else Color.WHITE
                } else {
                    if ((Color.red(colorPrimary) / 255.0 * 0.2126
                        + Color.green(colorPrimary) / 255.0 * 0.7152
                        + Color.blue(colorPrimary) / 255.0 * 0.0722).toFloat() >= 0.5f
                    )
                        Color.BLACK else Color.WHITE
                }
            )
        }

        dialog.findViewById<TextView>(R.id.consentDecline)?.apply {
            setOnClickListener(this@ConsentDialogPresenter)
            // Under the "ccpa" policy the decline label becomes the do-not-sell string; any other
            // policy keeps the layout's text.
            if (Session.privacySettings.policy == "ccpa")
                text = resources.getText(R.string.cas_consent_do_not_sell)
        }

        // Three rows are always appended to the layout's existing children: two fixed rows, and a
        // third whose wording depends on whether the policy is "ccpa".
        dialog.findViewById<LinearLayout>(R.id.consentAgrees)?.apply {
            addView(createAgreementRow(
                activity,
                "You would like a personalized ad experience",
                R.drawable.cas_megaphone))
            addView(createAgreementRow(
                activity,
                "You help to keep our content free for everyone",
                R.drawable.cas_heart))
            if (Session.privacySettings.policy == "ccpa")
                addView(createAgreementRow(
                    activity,
                    "You authorize the sale or sharing of device information",
                    R.drawable.cas_file))
            else addView(createAgreementRow(
                activity,
                "You authorize the store or access to device information",
                R.drawable.cas_file))
        }
    }

    private fun createAgreementRow(
        context: Context,
        text: String,
        icon: Int
    ): TextView {
        return TextView(context).apply {
            setText(text)
            setTextColor(Color.BLACK)
            // Converts 5 dp to pixels with rounding: at density 2.0, 5*2 + 0.5 = 10.5, which
            // truncates to 10 px.
            compoundDrawablePadding = (5f * (context.resources.displayMetrics.density)
                    + 0.5f).toInt()
            // The icon goes on the start side, so it sits on the right in right-to-left layouts.
            setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
        }
    }

    companion object {
        private fun finishConsent(presenter: ConsentDialogPresenter, accepted: Boolean) {
            val core = Session
            // The listener is removed first, so a later Activity resume no longer re-runs the
            // presenter. The choice is saved next, and the consent manager is reset last.
            core.activityTracker.listeners.remove(presenter)
            core.privacySettings.saveConsent(accepted)
            core.consentManager.reset()
        }
    }
}
