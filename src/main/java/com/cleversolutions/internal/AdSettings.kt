package com.cleversolutions.internal

import android.content.Context
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.internal.mediation.NetworkInfo
import com.cleversolutions.internal.services.getAdPreferences
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * Remote settings of a manager, parsed with Gson from the settings endpoint's JSON (README gives
 * its form). The option blocks are kept whole, so a test-mode manager can take them from the
 * remote settings while keeping its own networks.
 */
class AdSettings {
    /** True when loaded and not expired; not part of the JSON. */
    @Transient
    var isValid = false

    var waterfallEnabled = true
    /** Non-zero adds the endless PSVTarget entry to waterfalls that list PSVTarget. */
    var endlessPsv = 1
    var networks: Array<NetworkInfo> = emptyArray()
    /** Floor of each entry of [networks] per format; a negative floor leaves the entry out. */
    var bannerPriorities = FloatArray(0)
    var interstitialPriorities = FloatArray(0)
    var rewardedPriorities = FloatArray(0)
    var mediationData: JsonObject? = null
    /** Settings JSON of each network by its name, handed to the adapters. */
    var networkSettings: Map<String, String>? = null
    /** App-open ad unit of the manager. */
    var adUnitId: String? = null
    var countryCode: String? = null

    var configFlags = 0
    var loadingOptions: JsonObject? = null
    var timeouts: JsonObject? = null
    var providerOptions: JsonObject? = null
    var serviceOptions = ServiceOptions()
    var trackingOptions = TrackingOptions()
    var privacyOptions = PrivacyOptions()
    var displayOptions = DisplayOptions()

    class ServiceOptions {
        var ip: String? = null
        var countryIso2: String? = null
        var countryIso3: String? = null
        var appName: String? = null
        var revenueLimit = 0
    }

    class TrackingOptions {
        var analyticsFlags = 0
        /** 0..100, -1 when not set. */
        var scalePercent = -1
        var trackingData: String? = null
    }

    class PrivacyOptions {
        /** "force", "none", "gdpr" or "ccpa". */
        var policy: String? = null
        var flags = 0
        var dialogMode = 0
        var consentFlag = 0
    }

    class DisplayOptions {
        /** Seconds, -1 when not set. */
        var bannerInterval = -1
        var interstitialInterval = -1
    }

    /**
     * These read through the option blocks, so replacing a whole block changes what they return.
     */
    val ip get() = serviceOptions.ip
    val countryIso2 get() = serviceOptions.countryIso2
    val countryIso3 get() = serviceOptions.countryIso3
    val appName get() = serviceOptions.appName
    val revenueLimit get() = serviceOptions.revenueLimit
    val analyticsFlags get() = trackingOptions.analyticsFlags
    val scalePercent get() = trackingOptions.scalePercent
    val trackingData get() = trackingOptions.trackingData
    val policy get() = privacyOptions.policy
    val flags get() = privacyOptions.flags
    val dialogMode get() = privacyOptions.dialogMode
    val consentFlag get() = privacyOptions.consentFlag
    val remoteBannerInterval get() = displayOptions.bannerInterval
    val remoteInterstitialInterval get() = displayOptions.interstitialInterval

    /**
     * Reads the settings that RemoteSettingsLoader stored for a manager.
     */
    object ConfigLoader {
        /** Stored settings are valid for a day. */
        private const val CACHE_LIFETIME_MILLIS = 24 * 60 * 60 * 1000L

        /**
         * The stored settings of [manager], valid unless expired; empty settings when none are
         * stored or they can't be read.
         */
        fun create(context: Context, manager: MediationManager): AdSettings {
            // Anything that fails below returns fresh AdSettings, whose isValid is false, so
            // callers never get stale or half-read settings marked valid.
            val prefs = context.getAdPreferences()
            val id = manager.managerID
            // No stored JSON for this id means nothing was ever saved, which gives empty settings.
            val json = prefs.getString(RemoteSettingsLoader.KEY_SETTINGS + id, null)
                ?: return AdSettings()
            val settings = try {
                // Gson returns null for an empty string. That case and a parse failure both give
                // empty settings. Keys absent from the JSON keep the defaults declared above.
                Gson().fromJson(json, AdSettings::class.java) ?: return AdSettings()
            } catch (e: Throwable) {
                return AdSettings()
            }
            val savedTime = prefs.getString(RemoteSettingsLoader.KEY_SETTINGS_TIME + id, null)
            // A missing or unreadable store time counts as 0, so the settings are read but marked
            // expired.
            settings.isValid = !isCacheExpired(savedTime?.toLongOrNull() ?: 0L)
            return settings
        }

        /**
         * Valid only while 0 <= age <= 86 400 000 ms. Saved 1 000 ms ago gives age 1 000, so the
         * settings are valid. A store time in the future gives a negative age, which also counts
         * as expired.
         */
        fun isCacheExpired(savedTime: Long): Boolean {
            val age = System.currentTimeMillis() - savedTime
            return age < 0 || age > CACHE_LIFETIME_MILLIS
        }
    }

    companion object {
        /** Same as [ConfigLoader.create]. */
        fun load(context: Context, manager: MediationManager) = ConfigLoader.create(context, manager)
    }
}
