/*
 * Tests the consent dialog that initialization raises when the saved settings ask for consent, and
 * what each answer stores. askConsent resets the shared core and the consent state, saves settings
 * with the given policy under the id, starts a manager with a completion flag and queues an
 * interstitial load. It then waits for the dialog to show. Each test clicks one button and checks
 * the values in CAS.settings, the stored preferences and the per-network privacy answers. It also
 * checks that initialization and the queued load finish only after the click.
 */
package com.cleversolutions.internal.consent

import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.R
import com.cleversolutions.internal.RemoteSettingsLoader
import com.cleversolutions.internal.services.AdPreferences
import com.cleversolutions.internal.services.AdsCore
import com.cleversolutions.testing.TestManagers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Consent dialog of a manager whose settings ask for consent (issue 9). */
@RunWith(RobolectricTestRunner::class)
class ConsentFlowTest {

    /**
     * The activity is set by each askConsent call, and shownDialog and storedInt read it.
     */
    private lateinit var activity: Activity
    /**
     * This flag is set only by the completion listener, so it shows whether initialization has
     * finished.
     */
    private var initialized = false

    /** Initializes [id] on a resumed activity with settings asking for consent under [policy]. */
    private fun askConsent(id: String, policy: String, extras: Map<String, String> = emptyMap()): MediationManager {
        TestManagers.resetCore()
        // The core presents the flow once per process and keeps answers in memory; each test asks anew.
        TestManagers.field(AdsCore.consentManager, "handled").set(AdsCore.consentManager, false)
        // Zero clears answers from earlier tests, so the values asserted later come from the
        // dialog.
        CAS.settings.userConsent = 0
        CAS.settings.ccpaStatus = 0
        CAS.settings.taggedAudience = 0
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The settings are saved before the manager is built so that initialize reads these
        // privacyOptions.
        RemoteSettingsLoader.save(activity, id, TestManagers.settingsFor("AdMob") {
            it.put("privacyOptions", JSONObject().put("policy", policy).put("dialogMode", 1))
        })
        val builder = CAS.buildManager().withCasId(id).withCompletionListener { initialized = true }
        // Each extra is passed to the builder as a mediation extra; the decline test uses one to
        // answer for UnityAds.
        extras.forEach { (k, v) -> builder.withMediationExtras(k, v) }
        val manager = builder.initialize(activity)
        manager.loadInterstitial()
        TestManagers.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The condition never holds, so this call only lets its timeout pass before returning.
        TestManagers.waitFor(300) { false }
        return manager
    }

    private fun shownDialog(): Dialog {
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The dialog's context wraps the test's own activity.
        assertSame(activity, (dialog.context as ContextWrapper).baseContext)
        return dialog
    }

    /**
     * -1 marks a key that was never stored.
     */
    private fun storedInt(key: String) = AdPreferences.getAdPreferences(activity).getInt(key, -1)

    @Test
    fun acceptStoresConsentAndRunsQueuedLoad() {
        val manager = askConsent("com.example.consent.accept", "gdpr")
        val dialog = shownDialog()
        val body = dialog.findViewById<TextView>(R.id.consentBody).text.toString()
        assertTrue(body, body.startsWith(activity.applicationInfo.loadLabel(activity.packageManager).toString()))
        assertTrue(body.contains("Privacy Policy"))
        // Three agreement rows are expected in the dialog.
        assertEquals(3, dialog.findViewById<LinearLayout>(R.id.consentAgrees).childCount)
        assertEquals("Decline", dialog.findViewById<TextView>(R.id.consentDecline).text.toString())
        // Initialization and the load wait while the dialog is up
        assertFalse(initialized)
        // The interstitial load was queued before the dialog appeared and must not have run yet.
        assertFalse(manager.isInterstitialReady)

        dialog.findViewById<TextView>(R.id.consentAccept).performClick()
        assertTrue(TestManagers.waitFor { manager.isInterstitialReady })
        assertTrue(initialized)
        assertFalse(dialog.isShowing)
        // Accept maps to userConsent 1 and ccpaStatus 2, and the same numbers are written to the
        // preferences.
        assertEquals(1, CAS.settings.userConsent)
        assertEquals(2, CAS.settings.ccpaStatus)
        assertEquals(1, storedInt("privacy_gdpr"))
        assertEquals(2, storedInt("privacy_ccpa"))
        assertEquals(true, AdsCore.privacySettings.hasConsentGDPR("AdMob"))
        assertEquals(false, AdsCore.privacySettings.isOutSaleCCPA("AdMob"))
    }

    @Test
    fun declineUnderCcpaShowsDoNotSellAndStoresOptOut() {
        val manager = askConsent("com.example.consent.decline", "ccpa", mapOf("unityads_ccpa" to "0"))
        val dialog = shownDialog()
        val decline = dialog.findViewById<TextView>(R.id.consentDecline)
        assertEquals(activity.getString(R.string.cas_consent_do_not_sell), decline.text.toString())

        decline.performClick()
        assertTrue(TestManagers.waitFor { initialized })
        assertFalse(dialog.isShowing)
        // Decline gives the reverse pair: userConsent 2 and ccpaStatus 1.
        assertEquals(2, CAS.settings.userConsent)
        assertEquals(1, CAS.settings.ccpaStatus)
        assertEquals(2, storedInt("privacy_gdpr"))
        assertEquals(1, storedInt("privacy_ccpa"))
        // "ccpa" leaves GDPR unapplied; the opt-out holds unless a network's own extra answers
        assertNull(AdsCore.privacySettings.hasConsentGDPR("AdMob"))
        assertEquals(true, AdsCore.privacySettings.isOutSaleCCPA("AdMob"))
        // The "unityads_ccpa" extra of "0" answers for UnityAds alone, so it is not opted out.
        assertEquals(false, AdsCore.privacySettings.isOutSaleCCPA("UnityAds"))
        (TestManagers.field(AdsCore, "metadata").get(AdsCore) as MutableMap<*, *>).remove("unityads_ccpa")
        // The queued load still runs after a decline.
        assertTrue(TestManagers.waitFor { manager.isInterstitialReady })
    }
}
