/*
 * Keeps the privacy state that mediation adapters query as integer codes for COPPA, GDPR and CCPA
 * plus a server policy string. Values arrive through the setters, from preferences in
 * syncWithPrefs, from server flags in applyServerConfig and from the user's choice in saveConsent.
 * For GDPR and CCPA a per-network metadata entry, the network key plus "_gdpr" or "_ccpa",
 * overrides the answer derived by isNonPersonalizedGDPR or isOutCCPA.
 */
package com.cleversolutions.internal.services

import android.content.SharedPreferences
import android.util.Log
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.ErrorMessages
import com.cleversolutions.ads.mediation.MediationPrivacy
import com.cleversolutions.internal.AdSettings
import com.cleversolutions.internal.mediation.MediationNameKeys

internal class PrivacySettings : MediationPrivacy {
    var coppa = 0 // 0 not set, 1 true, 2 false
        private set
    var policy: String? = null
        private set
    var gdprConsent = -1 // -1 not set, 0 not applied, 1 accepted, 2 declined
        private set
    var ccpaConsent = -1 // -1 not set, 0 not applied, 1 opted out, 2 not opted out
        private set
    var isConsentDialogRequired = true
        private set

    // 0 - consent not applied or undefined
    // 1 - consent given (accepted or forced by policy)
    // 2 - no consent (declined or child audience)
    fun isNonPersonalizedGDPR(): Int {
        // Branch order decides conflicts: gdprConsent 2 with policy "force" gives 1, policy "ccpa"
        // gives 0 even after a decline, and coppa 1 with gdprConsent -1 gives 2.
        return when {
            gdprConsent == 1 || policy == "force" -> 1
            policy == "none" || policy == "ccpa" -> 0
            coppa == 1 -> 2
            gdprConsent == -1 -> 0
            else -> gdprConsent
        }
    }

    // 0 - not applied or undefined
    // 1 - opted out of sale (or child audience)
    // 2 - not opted out (or forced by policy)
    fun isOutCCPA(): Int {
        // Same order as the GDPR rules: ccpaConsent 1 with policy "force" gives 2, policy "gdpr"
        // gives 0, and coppa 1 with ccpaConsent -1 gives 1.
        return when {
            ccpaConsent == 2 || policy == "force" -> 2
            policy == "none" || policy == "gdpr" -> 0
            coppa == 1 -> 1
            ccpaConsent == -1 -> 0
            else -> ccpaConsent
        }
    }

    override fun hasConsentGDPR(net: String) = when (val value = readBooleanMetadata(
        MediationNameKeys.keyFor(net) + "_gdpr")) {

        // A derived 0 becomes null, reporting the consent as unknown.
        null -> when (isNonPersonalizedGDPR()) {
            1 -> true
            2 -> false
            else -> null
        }
        else -> value
    }

    override fun isAppliesCOPPA(net: String) = when (coppa) {
        1 -> true
        2 -> false
        else -> null
    }

    override fun isOutSaleCCPA(net: String) = when (val value = readBooleanMetadata(
        MediationNameKeys.keyFor(net) + "_ccpa")) {

        null -> when (isOutCCPA()) {
            1 -> true
            2 -> false
            else -> null
        }
        else -> value
    }

    fun setCcpaConsent(ccpa: Int) {
        ccpaConsent = ccpa
    }

    fun setGdprConsent(gdpr: Int) {
        gdprConsent = gdpr
    }

    fun setCoppa(coppaValue: Int) {
        coppa = coppaValue
    }

    fun syncWithPrefs(pref: SharedPreferences, editPref: SharedPreferences.Editor) {
        // Unset values load from preferences with a default of 0, so after this GDPR and CCPA read
        // "not applied" instead of -1; values already set are written so the saved copy follows
        // memory.
        if (gdprConsent == -1) {
            gdprConsent = pref.getInt("privacy_gdpr", 0)
        } else {
            editPref.putInt("privacy_gdpr", gdprConsent)
        }
        if (ccpaConsent == -1) {
            ccpaConsent = pref.getInt("privacy_ccpa", 0)
        } else {
            editPref.putInt("privacy_ccpa", ccpaConsent)
        }
        if (coppa == 0) {
            coppa = pref.getInt("privacy_coppa", 0)
        } else {
            editPref.putInt("privacy_coppa", coppa)
        }
    }

    private fun readBooleanMetadata(key: String): Boolean? {
        val value = AdsCore.getMetadata(key) ?: return null
        // "1" or "true" in any letter case gives true; every other stored string gives false.
        return value == "1" || value.toBoolean()
    }

    fun applyServerConfig(data: AdSettings) {
        data.policy?.let {
            if (AdsCore.isDebugMode) Log.d("CAS", "Server apply privacy policy: $it")
            policy = it
        }
        val flags = data.flags
        // Bit 1 lets bit 2 choose coppa 1 (set) or 2 (clear), e.g. flags 3 gives 1 and flags 1
        // gives 2; this happens only while coppa is still 0.
        if (coppa == 0) {
            if (flags and 1 == 1) {
                coppa = if (flags and 2 == 2) 1 else 2
            } // else keep 0
        } // else stay current
        // Only an exact 0, not -1, lets bit 4 apply, with bit 8 choosing 1 (set) or 2 (clear).
        if (ccpaConsent == 0) {
            if (flags and 4 == 4) {
                ccpaConsent = if (flags and 8 == 8) 1 else 2
            } // else keep 0
        }
        // Requires dialog mode 1, no child audience and GDPR "not applied".
        isConsentDialogRequired = data.dialogMode == 1 && coppa != 1 && gdprConsent == 0
    }

    fun savePrefInt(key: String, value: Int) {
        // Nothing is saved when no context is available yet.
        AdsCore.contextService.contextOrNull?.let { context ->
            try {
                val prefs = AdPreferences.getAdPreferences(context)
                prefs.edit().apply {
                    putInt(key, value)
                    apply()
                }
            } catch (e: Throwable) {
                ErrorLogger.log(e, ErrorMessages.build("Edit CAS Prefs failed", ": "), "CAS", e)
            }
        }
    }

    fun saveConsent(accepted: Boolean) {
        // Accepting means GDPR consent given and not opted out of CCPA sale; declining means the
        // reverse. Memory updates even when no context exists to save them.
        if (accepted) {
            gdprConsent = 1
            ccpaConsent = 2
        } else {
            gdprConsent = 2
            ccpaConsent = 1
        }
        AdsCore.contextService.contextOrNull?.let { context ->
            try {
                val prefs = AdPreferences.getAdPreferences(context)
                prefs.edit().apply {
                    putInt("privacy_gdpr", gdprConsent)
                    putInt("privacy_ccpa", ccpaConsent)
                    apply()
                }
            } catch (e: Throwable) {
                ErrorLogger.log(e, ErrorMessages.build("Edit CAS Prefs failed", ": "), "CAS", e)
            }
        }
    }
}
