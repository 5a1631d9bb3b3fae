/*
 * Stands in a bidding unit list for another mediation: every bid request fails at once with a
 * message naming it, it never reports a cached ad, and creating its agent throws.
 */
package com.cleversolutions.internal.bidding

import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo

class CrossMediationUnit(info: MediationInfo, val mediation: String) :
    BiddingUnit(0, info) {

    override fun bid(request: BidRequest) {
        onBidRequestFailed("Cross mediation: $mediation")
    }

    override val isAdCached get() = false

    override fun initAgent(): MediationAgent = throw NotImplementedError()
}
