/*
 * Helpers shared by the IronSource agents: a weak slot for the one banner layout in use, a banner
 * size mapping, revenue reporting from impression data, and translation of IronSource load errors
 * into mediation load failures.
 */
package com.cleversolutions.adapters.ironsource

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.logger.IronSourceError
import java.lang.ref.WeakReference

/**
 * Set by the banner agent that created the layout; because the reference is weak, it stops
 * blocking new banners once that layout is collected.
 */
internal var bannerLayoutRef: WeakReference<IronSourceBannerLayout>? = null

internal fun MediationBannerAgent.toBannerSize(): ISBannerSize {
    // Size id 1 gives LARGE, 2 gives RECTANGLE, and any other value gives BANNER.
    return when (sizeId) {
        1 -> ISBannerSize.LARGE
        2 -> ISBannerSize.RECTANGLE
        else -> ISBannerSize.BANNER
    }
}

internal fun MediationAgent.reportImpressionRevenue(impression: ImpressionData, adInfo: AdInfo?) {
    // Revenue is reported only when the impression's instance id equals the instance id in the
    // agent's stored ad info.
    if (impression.getInstanceId() == adInfo?.instanceId) {
        val revenue = impression.getRevenue()
        // Missing revenue is reported as 0.0 with 2; otherwise the second argument is 1 for
        // precision "BID" and 0 for anything else.
        if (revenue == null)
            onAdRevenuePaid(0.0, 2)
        else
            onAdRevenuePaid(revenue, if (impression.getPrecision() == "BID") 1 else 0)
    }
}

internal fun MediationAgent.reportLoadError(error: IronSourceError?) {
    // Listed codes report their own failure and return early. A null error ends as "Null", and an
    // unlisted code, say message "X" with code 700, ends as "X Code: 700"; both are reported with
    // CODE_INTERNAL_ERROR.
    val message = when (error?.errorCode) {
        null -> "Null"
        509, 510, 606, 1024, 1035, 1058, 1158 -> {
            onAdFailedToLoad(AdError.CODE_NO_FILL)
            return
        }
        520 -> {
            onAdFailedToLoad(AdError.CODE_NO_CONNECTION)
            return
        }
        524, 526 -> {
            onAdFailedToLoad(AdError.CODE_REACHED_CAP)
            return
        }
        604 -> {
            onAdFailedToLoad("Frequency capped", AdError.CODE_INTERNAL_ERROR, 10f)
            return
        }
        1057 -> {
            onAdFailedToLoad("Expired ads", AdError.CODE_NOT_READY, 0f)
            return
        }
        508, 600, 601, 602, 603, 607, 1010 -> {
            onAdFailedToLoad("Not initialized", AdError.CODE_INTERNAL_ERROR, 10f)
            return
        }
        501, 502, 505, 506, 527, 615, 616, 1020, 1021, 1029, 1031 -> {
            onAdFailedToLoad(
                error.errorMessage,
                AdError.CODE_CONFIGURATION_ERROR, 360f
            )
            return
        }
        else -> error.errorMessage + " Code: " + error.errorCode
    }
    onAdFailedToLoad(message, AdError.CODE_INTERNAL_ERROR)
}
