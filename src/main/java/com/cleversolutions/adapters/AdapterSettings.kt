package com.cleversolutions.adapters

import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationInfo

// Settings keys of the adapters, after SuperAwesomeAdapter: a network entry names its ad unit in
// "banner_Id", "inter_Id" or "reward_Id"; the adapter's own entry holds the app-level ids
// ("app_Id" and the network's others). An entry labelled "Bidding" is served by a bidding unit.

/** The ad unit id of the entry for a format: 1 banner, 2 interstitial, 4 rewarded. */
internal fun MediationInfo.unitId(type: Int): String {
    // getString throws when the key is missing, unlike appSetting. Any type other than 1 or 2,
    // including 4, reads "reward_Id".
    return readSettings().getString(
        when (type) {
            1 -> "banner_Id"
            2 -> "inter_Id"
            else -> "reward_Id"
        }
    )
}

/**
 * Only an exact, case-sensitive match counts.
 */
internal val MediationInfo.isBidding: Boolean
    get() = label == "Bidding"

/** An app-level id from the settings of the adapter's own entry; empty when missing. */
internal fun MediationAdapter.appSetting(key: String): String {
    // Gives an empty string when networkInfo is null, settings are absent or the key is missing.
    return networkInfo?.readSettings()?.optString(key).orEmpty()
}
