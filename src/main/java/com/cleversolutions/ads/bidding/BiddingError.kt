package com.cleversolutions.ads.bidding

/**
 * A failed bid or notice request: an error [code] (the HTTP code when there was an answer) and
 * its [message]; [response] holds the answer's text when there was one.
 */
class BiddingError(val code: Int, val message: String) {
    /**
     * Null until an answer text is attached.
     */
    var response: String? = null
}
