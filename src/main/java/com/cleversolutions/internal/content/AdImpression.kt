/*
 * Wraps a shown ad as a fixed impression record. It copies the ad's identity fields, reports
 * itself as always cached, and computes its revenue and cpm once at construction. reportRevenue
 * then sends the rounded revenue to the core and logs the impression.
 */
package com.cleversolutions.internal.content

import android.content.Context
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.ErrorMessages
import com.cleversolutions.internal.services.AdsCore

internal class AdImpression(ad: AdStatusHandler, cpm: Double, override val priceAccuracy: Int) : AdStatusHandler {
    override val adType: AdType = ad.adType
    override val network = ad.network
    override val versionInfo = ad.versionInfo
    override val identifier = ad.identifier
    override val impressionDepth = ad.impressionDepth
    override val lifetimeRevenue = ad.lifetimeRevenue
    override val isAdCached: Boolean
        get() = true
    override val status: String = ""
    override val error: String = ""

    /**
     * Zero when priceAccuracy is 2. Otherwise it is cpm times the tracker scale, rounded to six
     * decimals: cpm 0.0012345678 with scale 1 gives rint(1234.5678) = 1235, so the result is
     * 0.001235.
     */
    val roundedRevenue: Double = if (priceAccuracy == 2) 0.0 else Math.rint(
        cpm * AdsCore.instance.analyticsTracker.getScale() * 1_000_000.0
    ) / 1_000_000.0
    /**
     * The exposed cpm is 1000 times the input, so 0.0025 becomes 2.5.
     */
    override val cpm: Double = cpm * 1000.0
    /**
     * A throwing getter is logged and turned into null, so building the impression does not fail.
     */
    override val creativeIdentifier: String? = try {
        ad.creativeIdentifier
    } catch (th: Throwable) {
        ErrorLogger.log(th, ErrorMessages.create("[${ad.network}] Get creative ID failed", ": "), "CAS", th)
        null
    }

    override fun toggleIgnoreMode() {
        // No direct Ad - ignore mode
    }

    fun reportRevenue(context: Context?) {
        val adsCore = AdsCore.instance
        // Nothing is reported in test mode, or when the network is empty or "LastPage".
        if (adsCore.testMode == true || network.isEmpty() || network == "LastPage") return
        // Without a context only the analytics log runs.
        context?.let { adsCore.recordImpression(it, roundedRevenue) }
        adsCore.analyticsTracker.logImpression(this)
    }
}
