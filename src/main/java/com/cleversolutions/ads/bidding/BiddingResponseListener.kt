package com.cleversolutions.ads.bidding

import org.json.JSONObject

/**
 * Hears the answer of a bid or notice request.
 */
interface BiddingResponseListener {
    /**
     * A win notice without a URL gets an empty object here.
     */
    fun onBidResponse(response: JSONObject)

    fun onBidRequestFailed(error: BiddingError)
}
