/*
 * Keeps the state of the automatic consent flow: whether it was already handled, whether consent
 * turned out to be required, and the configured privacy policy URL. applyFlow reads the builder's
 * consent flow and belongs before presentAutomatically, because a disabled flow marks it handled
 * so nothing is presented. presentAutomatically runs at most once. When privacy settings require a
 * dialog, it starts a ConsentDialogPresenter on the main thread with the current Activity. reset
 * clears the required flag and URL and flushes actions that Session holds.
 */
package com.cleversolutions.internal.consent

import android.content.DialogInterface
import android.util.Log

import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.impl.ManagerBuilderImpl
import com.cleversolutions.internal.services.Session

internal class ConsentFlowDialog : DialogInterface {

    /**
     * Set once and never cleared, not even by reset, so automatic presentation happens at most
     * once per instance.
     */
    private var handled = false
    private var consentRequired = false
    private var privacyPolicyUrl: String? = null

    fun applyFlow(builder: ManagerBuilderImpl) {
        builder.consentFlow?.also {
            if (!it.isEnabled) {
                handled = true
                if (Session.isDebugMode) Log.d("CAS", "Auto present Consent flow is disabled")
            }
            privacyPolicyUrl = it.privacyPolicyUrl
        }
    }

    val isConsentRequired: Boolean
        get() = consentRequired

    fun reset() {
        consentRequired = false
        privacyPolicyUrl = null
        Session.flushPendingActions()
    }

    fun presentAutomatically() {
        if (handled) return
        handled = true
        val core = Session
        if (core.privacySettings.isConsentDialogRequired) {
            consentRequired = true
            if (core.isDebugMode) Log.d("CAS", "The consent flow is presented automatically." +
                    " If you don't want to ask the user's consent,"
                    + " then call \nCAS.buildManager().withConsentFlow(ConsentFlow(false))" +
                    ".initialize(this)"
            )
            // A null Activity is accepted here; the presenter then waits for the next Activity
            // resume.
            CASHandler.main(ConsentDialogPresenter(core.contextService.getActivityOrNull()))
        }
    }

    override fun cancel() {
        // Intentionally empty
    }

    override fun dismiss() {
        // Intentionally empty
    }

    /**
     * Returns the configured URL unless it is null or empty; in those cases the built-in default
     * is returned.
     */
    fun getPrivacyPolicyUrl(): String {
        privacyPolicyUrl?.also {
            if (it.isNotEmpty()) return it
        }
        if (Session.isDebugMode) Log.d("CAS", "The consent flow have no link to App's Privacy policy." +
                " If you would like to present a link in consent dialog, then call\n" +
                "CAS.buildManager().withConsentFlow(ConsentFlow().withPrivacyPolicy(\"url\"))" +
                ".initialize(this)")
        return "https://privacy-policy.example/PrivacyPolicy.html"
    }
}
