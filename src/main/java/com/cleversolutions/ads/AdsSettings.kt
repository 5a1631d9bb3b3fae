package com.cleversolutions.ads

/**
 * Global settings of the library, `CAS.settings`.
 */
interface AdsSettings {
    /** Android IDs of devices that get test ads; set before the first manager is built. */
    var testDeviceIDs: MutableSet<String>
    var debugMode: Boolean
    /** GDPR consent: 0 undefined, 1 accepted, 2 denied. */
    var userConsent: Int
    /** CCPA: 0 undefined, 1 opted out of sale, 2 in sale. */
    var ccpaStatus: Int
    /** 0 undefined, 1 children, 2 not children. */
    var taggedAudience: Int
    /** 0..4 from fastest to highest load; 5 is manual loading. */
    var loadingMode: Int
    /** Seconds between banner refreshes; 0 turns refresh off. */
    var bannerRefreshInterval: Int
    /** Seconds that must pass between interstitial impressions. */
    var interstitialInterval: Int
    var allowInterstitialAdsWhenVideoCostAreLower: Boolean
    var analyticsCollectionEnabled: Boolean
    var mutedAdSounds: Boolean

    /** Starts the interstitial interval from now. */
    fun restartInterstitialInterval()
}
