package com.cleversolutions.adapters.ironsource

import com.cleversolutions.ads.mediation.MediationInfo
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo

/**
 * LevelPlay agents hold the SDK's info of their loaded ad and the network entry that created them.
 */
interface AdDataHolder {
    /**
     * Info of the loaded ad, or null when none is held.
     */
    fun getAdInfo(): AdInfo?

    fun setMediationInfo(value: MediationInfo?)
}
