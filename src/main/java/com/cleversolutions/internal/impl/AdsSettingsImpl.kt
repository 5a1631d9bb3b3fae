/*
 * Holds the SDK-wide ad settings. Privacy and debug values are read from and written straight
 * through to the shared AdsCore singleton. Intervals, loading mode and two boolean flags live in
 * local fields, where -1 or null means never set, and their getters turn those markers into
 * defaults. applyRemoteSettings reconciles the local fields with remote AdSettings and with stored
 * AdPreferences in a single editor batch. Muting is pushed to AdapterRegistry on change, and
 * restartInterstitialInterval resets the last shown time that FullscreenContent keeps.
 */
package com.cleversolutions.internal.impl

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.ErrorMessages
import com.cleversolutions.ads.mediation.LogBuilder
import com.cleversolutions.internal.AdSettings
import com.cleversolutions.internal.content.FullscreenContent
import com.cleversolutions.internal.services.AdPreferences
import com.cleversolutions.internal.services.AdapterRegistry
import com.cleversolutions.internal.services.AdsCore

internal class AdsSettingsImpl : AdsSettings {

    /**
     * Null means never set; the getter reads null as false, and applyRemoteSettings may fill it
     * from stored preferences.
     */
    private var analyticsEnabled: Boolean? = null
    /**
     * Null means never set; the getter reads null as true, so only an explicit false turns it off.
     */
    private var allowInterWhenVideoLower: Boolean? = null
    /**
     * -1 marks a value as never set; the interval setters clamp to 0 or more, so once any value is
     * assigned the getter defaults no longer apply.
     */
    private var bannerRefreshIntervalValue = -1
    private var interstitialIntervalValue = -1
    private var loadingModeValue = -1

    override var testDeviceIDs: MutableSet<String> = HashSet()
        set(value) {
            // Reassignment is accepted only while AdsCore has no test mode value; after that the
            // error is logged and the previous set is kept.
            if (AdsCore.instance.testMode == null) field = value
            else Log.e("CAS", "Test device IDs cannot be applied " +
                    "after initialization MediationManager!")
        }

    override var debugMode: Boolean
        get() = AdsCore.instance.isDebugMode
        set(value) {
            AdsCore.instance.setDebugMode(value)
        }

    override var userConsent: Int
        get() = AdsCore.instance.privacySettings.gdprConsent
        set(status) {
            val core = AdsCore.instance
            if (core.isDebugMode)
                Log.d(
                    "CAS", LogBuilder.create("GDPR User consent ").append(
                        when (status) {
                            1 -> "accepted"
                            2 -> "denied"
                            else -> "undefined"
                        }
                    ).toString()
                )

            // The consent is applied to the live privacy settings and also saved under
            // privacy_gdpr, while taggedAudience below is only applied and not saved here.
            core.privacySettings.setGdprConsent(status)
            core.privacySettings.savePrefInt("privacy_gdpr", status)
        }

    override var ccpaStatus: Int
        get() = AdsCore.instance.privacySettings.ccpaConsent
        set(status) {
            val core = AdsCore.instance
            if (core.isDebugMode)
                Log.d(
                    "CAS", LogBuilder.create("CCPA User opt ").append(
                        when (status) {
                            2 -> "IN sale"
                            1 -> "OUT sale"
                            else -> "undefined"
                        }
                    ).toString()
                )

            core.privacySettings.setCcpaConsent(status)
            core.privacySettings.savePrefInt("privacy_ccpa", status)
        }

    override var taggedAudience: Int
        get() = AdsCore.instance.privacySettings.coppa
        set(type) {
            val core = AdsCore.instance
            if (core.isDebugMode)
                Log.d("CAS", "User data privacy set tagged for " + when (type) {
                    1 -> "Children"
                    2 -> "NOT Children"
                    else -> "Undefined"
                } + " audience")

            core.privacySettings.setCoppa(type)
        }

    /**
     * Reads 2 until a mode is set; the setter stores any value unchecked, so assigning a negative
     * mode makes it read back as 2 again.
     */
    override var loadingMode: Int
        get() = if (loadingModeValue < 0) 2 else loadingModeValue
        set(mode) {
            loadingModeValue = mode
        }

    /**
     * Reads 30 seconds until set; the setter clamps, e.g. assigning -5 stores 0, so the getter
     * then returns 0 rather than the default 30.
     */
    override var bannerRefreshInterval: Int
        get() = if (bannerRefreshIntervalValue < 0) 30 else bannerRefreshIntervalValue
        set(seconds) {
            bannerRefreshIntervalValue = if (seconds <= 0) 0 else seconds
        }

    /**
     * The default and the clamp both give 0, so setting -10 and never setting it both read back as
     * 0.
     */
    override var interstitialInterval: Int
        get() = if (interstitialIntervalValue < 0) 0 else interstitialIntervalValue
        set(seconds) {
            interstitialIntervalValue = if (seconds <= 0) 0 else seconds
        }

    override var allowInterstitialAdsWhenVideoCostAreLower: Boolean
        get() = allowInterWhenVideoLower != false
        set(allow) {
            allowInterWhenVideoLower = allow
        }

    override fun restartInterstitialInterval() {
        // Overwrites FullscreenContent's last shown time with the current time, so the
        // interstitial interval is counted from this call.
        FullscreenContent.lastShownTime.set(System.currentTimeMillis())
    }

    override var analyticsCollectionEnabled: Boolean
        get() = analyticsEnabled == true
        set(enabled) {
            analyticsEnabled = enabled
        }

    override var mutedAdSounds = false
        set(value) {
            // Equal values are ignored, so repeated assignments neither log nor touch
            // AdapterRegistry.
            if (field != value) {
                field = value
                if (AdsCore.instance.isDebugMode) Log.d("CAS", "Mute ad changed to $value")
                AdapterRegistry.instance.mutedAdSounds = value
            }
        }

    /**
     * Any throwable is caught and logged; in that case field changes made before the failure stay,
     * but editor.apply is never reached.
     */
    fun applyRemoteSettings(context: Context, data: AdSettings) {
        try {
            val prefs = AdPreferences.getAdPreferences(context)
            val editor = prefs.edit()
            // Its boolean result decides below whether stored preference values are read back into
            // fields that are still unset.
            val newVersion = AdPreferences.checkPrefsVersion(editor, prefs)

            // Banner refresh interval
            var remoteInterval = data.remoteBannerInterval
            // Precedence for each interval: a remote value of 0 or more wins and goes through the
            // clamping setter without being saved; otherwise a locally set value is written to
            // preferences; otherwise, only when checkPrefsVersion returned true, the stored value
            // is loaded, and a missing key gives -1, which keeps the field unset.
            if (remoteInterval > -1) {
                bannerRefreshInterval = remoteInterval
                if (AdsCore.instance.isDebugMode)
                    Log.d("CAS", "The interval display Banner between load next Ad " +
                            "changed to ${data.remoteBannerInterval} seconds by Remote Settings")
            } else if (bannerRefreshIntervalValue > -1) {
                editor.putInt("pref_banner_refresh", bannerRefreshIntervalValue)
            } else if (newVersion) {
                bannerRefreshIntervalValue = prefs.getInt("pref_banner_refresh", -1)
            }

            // Interstitial interval
            remoteInterval = data.remoteInterstitialInterval
            // Same precedence as the banner interval, using the pref_inter_interval key.
            if (remoteInterval > -1) {
                interstitialInterval = remoteInterval
                if (AdsCore.instance.isDebugMode)
                    Log.d("CAS", "The interval between impressions Interstitial Ad " +
                            "changed to ${data.remoteInterstitialInterval} seconds by Remote Settings")
            } else if (interstitialIntervalValue > -1) {
                editor.putInt("pref_inter_interval", interstitialIntervalValue)
            } else if (newVersion) {
                interstitialIntervalValue = prefs.getInt("pref_inter_interval", -1)
            }

            // Loading ad mode
            if (loadingModeValue > -1) editor.putInt("pref_load_mode", loadingModeValue)
            else if (newVersion) loadingModeValue = prefs.getInt("pref_load_mode", -1)

            // analytics enabled
            var value = AdPreferences.syncBoolean(editor, prefs, "pref_collect_analytics", analyticsEnabled)
            // syncBoolean receives the local value, which may be null; its result overwrites the
            // field only when it is non-null and checkPrefsVersion returned true.
            if (value != null && newVersion) analyticsEnabled = value

            // allow inter when video costly
            value = AdPreferences.syncBoolean(editor, prefs, "pref_allow_inter_for_rew", allowInterWhenVideoLower)
            if (value != null && newVersion) allowInterWhenVideoLower = value

            // Commits every write queued above in one batch; this runs only if nothing earlier
            // threw.
            editor.apply()
        } catch (e: Throwable) {
            ErrorLogger.logError(
                e, ErrorMessages.format("Edit CAS Prefs failed", ": "), "CAS", e
            )
        }
    }
}
