package com.cleversolutions.internal.bidding

import android.content.Context
import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob

/**
 * Runs one bid call at a time: [enqueue] calls the unit's bid with the floor, and a unit that
 * does not answer in time fails with "Timeout".
 */
internal class BidRequestQueue(private val context: Context) : Runnable {
    private var unit: BiddingUnit? = null
    private var job: CASJob? = null

    val isActive: Boolean
        get() = unit != null

    fun enqueue(unit: BiddingUnit, floor: Double) {
        // Cancelling first keeps an earlier unit's timeout from firing for this one. The earlier
        // unit also stops passing accepts.
        cancel()
        this.unit = unit
        unit.statusCode = 2
        unit.requestTime = System.currentTimeMillis()
        // The timeout is posted before the bid call, so it counts from requestTime.
        job = CASHandler.post(BidRequest.BID_TIMEOUT_MILLIS, this)
        try {
            unit.bid(BidRequest(context, floor, unit.network))
        } catch (e: Throwable) {
            // A bid that throws fails the unit with the exception text.
            unit.onBidRequestFailed(e.toString())
        }
    }

    fun accepts(unit: BiddingUnit): Boolean = this.unit == unit

    fun cancel() {
        job?.cancel()
        job = null
        unit = null
    }

    override fun run() {
        val unit = unit ?: return
        // The job has already run, so it is dropped rather than cancelled.
        job = null
        unit.onBidRequestFailed("Timeout")
        // onBidRequestFailed may enqueue another unit; only clear if this unit is still the one
        // held.
        if (this.unit == unit) cancel()
    }
}
