package com.cleversolutions.internal.consent

import android.app.Activity
import android.app.Dialog
import android.view.Window
import com.cleversolutions.ads.android.R

/**
 * Builds the consent dialog from its layout, with [ConsentLayout] as the root view.
 * The dialog cannot be cancelled: only Accept or Decline closes it.
 */
internal object DialogFactory {
    fun create(activity: Activity): Dialog {
        val dialog = Dialog(activity)
        // This must come before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.cas_consent_dialog)
        // Back presses and outside touches do not close the dialog.
        dialog.setCancelable(false)
        return dialog
    }
}
