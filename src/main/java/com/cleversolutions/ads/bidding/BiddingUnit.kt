package com.cleversolutions.ads.bidding

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationUnit
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.bidding.BiddingManager
import com.cleversolutions.internal.mediation.AgentListener
import com.cleversolutions.internal.mediation.MediationHost
import com.cleversolutions.internal.services.HttpBidTask
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * A network's bidder of [type] (1 banner, 2 interstitial, 4 rewarded). [bid] asks for a price;
 * the answer goes through [updateBid] and [onBidResponse], or [onBidRequestFailed], to the owning
 * bidding round. The winner builds its [agent] with [initAgent], which loads the held [adMarkup].
 * While the agent loads after a timeout, this unit is the agent's load listener.
 */
abstract class BiddingUnit(val type: Int, info: MediationInfo) : MediationUnit(info),
    BiddingResponseListener, AgentListener {

    /** The held winning bid of the last response: [obj] is the OpenRTB bid object. */
    class Bid(val obj: JSONObject) {
        /**
         * A missing price reads as 0.0.
         */
        val price: Double get() = obj.optDouble("price", 0.0)
        /**
         * An empty string counts as absent, so callers see null for both cases.
         */
        val adm: String? get() = obj.optString("adm").ifEmpty { null }
        val nurl: String? get() = obj.optString("nurl").ifEmpty { null }
        val lurl: String? get() = obj.optString("lurl").ifEmpty { null }
    }

    var agent: MediationAgent? = null

    var auctionId: String? = null

    var bid: Bid? = null
        private set

    val adMarkup: String?
        get() = bid?.adm

    /** The network that served the bid (the response's seat), else this unit's network. */
    var demandSource: String = ""
        get() = field.ifEmpty { network }
        private set

    /** Millis between the bid call and its answer. */
    var lastResponseTime: Long = 0L
        private set

    internal var requestTime: Long = 0L

    init {
        // Bid prices are exact, unlike waterfall estimates.
        priceAccuracy = 1
    }

    override val isAdCached: Boolean
        get() = bid != null && statusCode == 0

    abstract fun bid(request: BidRequest)

    abstract fun initAgent(): MediationAgent

    /** Binds the winner's [agent] to [manager] at the bid price. */
    internal fun initAgent(agent: MediationAgent, manager: MediationHost) {
        agent.initManager(manager, cpm, networkInfo)
        // The agent's price comes from the bid, so it is marked exact like this unit.
        agent.priceAccuracy = 1
        this.agent = agent
    }

    /** Takes the best bid of an OpenRTB response: its price, markup and seat. */
    fun updateBid(response: JSONObject) {
        // Keeps the highest price across all seats; on a tie, the first one stays. Prices 1.2 and
        // 2.5 give 2.5 and that bid's seat.
        var best: JSONObject? = null
        var seat = ""
        val seats = response.optJSONArray("seatbid")
        if (seats != null) for (i in 0 until seats.length()) {
            val seatBid = seats.optJSONObject(i) ?: continue
            val bids = seatBid.optJSONArray("bid") ?: continue
            for (j in 0 until bids.length()) {
                val item = bids.optJSONObject(j) ?: continue
                if (best == null || best.optDouble("price", 0.0) < item.optDouble("price", 0.0)) {
                    best = item
                    seat = seatBid.optString("seat")
                }
            }
        }
        // With no bids, bid is null, the seat is empty (so demandSource falls back to network) and
        // unitCpm is 0.
        bid = best?.let { Bid(it) }
        demandSource = seat
        unitCpm = bid?.price ?: 0.0
    }

    /** A held bid with a price wins this unit a place in the round; else the bid failed. */
    override fun onBidResponse(response: JSONObject) {
        CASHandler.selft {
            // updateBid must run first. A missing bid or a non-positive price fails the bid.
            if (bid == null || cpm <= 0.0) {
                bid = null
                onBidRequestFailed("No bid")
            } else {
                // requestTime must be set when the bid is sent for this to be a duration.
                lastResponseTime = System.currentTimeMillis() - requestTime
                onRequestSuccess()
                (manager as? BiddingManager)?.onBidSuccess(this)
            }
        }
    }

    override fun onBidRequestFailed(error: BiddingError) {
        onBidRequestFailed(error.message)
    }

    /** The unit sits out the rest of the round: no new bid before [BID_RETRY_DELAY] passes. */
    fun onBidRequestFailed(message: String) {
        CASHandler.selft {
            // The bid is dropped before the failure is reported, so the round never sees a stale
            // price.
            resetBid()
            lastResponseTime = System.currentTimeMillis() - requestTime
            // Every failure counts as no fill, and the unit waits 10 s before it bids again.
            onRequestFailed(message, AdError.CODE_NO_FILL, BID_RETRY_DELAY)
            (manager as? BiddingManager)?.onBidReady(this)
        }
    }

    /** Drops the held bid. */
    fun resetBid() {
        bid = null
        unitCpm = 0.0
        // Status 4 marks a content timeout; dropping the bid sets it back to 0.
        if (statusCode == 4) statusCode = 0
    }

    /** Calls the bid's win URL with the clearing [price]; [listener] hears the answer. */
    open fun sendWinNotice(price: Double, listener: BiddingResponseListener) {
        val url = bid?.nurl
        // Without a win URL, the listener hears success at once.
        if (url == null) {
            listener.onBidResponse(JSONObject())
            return
        }
        HttpBidTask(Request.Builder().url(replaceMacros(url, price, 0)), listener, null).start()
    }

    /** Calls the bid's loss URL and drops the bid. */
    open fun sendLossNotice(notice: AuctionNotice) {
        // The URL is read before resetBid clears the bid.
        val url = bid?.lurl
        resetBid()
        if (url != null) {
            // The loss call has no listener, so its result is ignored.
            HttpBidTask(Request.Builder().url(replaceMacros(url, notice.price, notice.reason)), null).start()
        }
    }

    /** Lets this bidder also serve the cross mediation [mediation]; false when it can't. */
    open fun tryConnectingMediation(mediation: String, info: MediationInfo): Boolean = false

    /** The winner's content did not load in time: this unit now hears the agent's late answer. */
    fun onRequestTimeout() {
        // statusCode 4 is set last so it is the status the unit keeps.
        onRequestFailed("Content load timeout", AdError.CODE_TIMEOUT, BID_RETRY_DELAY)
        statusCode = 4
    }

    fun processPOSTRequest(url: String, body: String) {
        val request = Request.Builder().url(url)
            .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body))
        HttpBidTask(request, this, null).start()
    }

    override fun onLoaded(agent: MediationAgent) {
        // A late load clears the timeout status and hands the agent to the round.
        statusCode = 0
        (manager as? BiddingManager)?.onLoaded(agent)
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        // The agent is detached before disposal so it reports nothing more to this unit.
        agent.loadListener = null
        agent.safeDisposeAd()
        // The agent is forgotten only if it is still this unit's agent.
        if (this.agent == agent) this.agent = null
        resetBid()
    }

    private fun replaceMacros(url: String, price: Double, reason: Int): String {
        // ?p=${AUCTION_PRICE} with a price of 1.5 becomes ?p=1.5. A null auctionId is replaced
        // with an empty string.
        return url.replace("\${AUCTION_PRICE}", price.toString())
            .replace("\${AUCTION_LOSS}", reason.toString())
            .replace("\${AUCTION_ID}", auctionId ?: "")
    }

    private companion object {
        /**
         * 10 seconds.
         */
        const val BID_RETRY_DELAY = 10_000L
    }
}
