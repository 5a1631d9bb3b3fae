package com.cleversolutions.adapters.inmobi

import android.content.Context
import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bids with the SDK's preload: the agent fetches an ad and the fetched ad's price is the bid. The
 * winner's agent then loads that same preloaded ad.
 */
class AdapterBiddingUnit(
    type: Int,
    data: MediationInfo,
    private val placementId: Long
) : BiddingUnit(type, data) {

    /** An agent that can fetch an ad for this unit before it is asked to load. */
    interface Preloader {
        /**
         * Called on the main thread by bid.
         */
        fun startPreload(context: Context, bidding: AdapterBiddingUnit)
    }

    override fun bid(request: BidRequest) {
        // The agent is created on the first bid and reused by later ones.
        val target = agent ?: initAgent().also { agent = it }
        // Runs on the main thread. An agent that is not a Preloader, or any throw, becomes a bid
        // failure.
        CASHandler.main {
            try {
                (target as Preloader).startPreload(request.context, this)
            } catch (e: Throwable) {
                onBidRequestFailed(e.toString())
            }
        }
    }

    /**
     * Type 1 gets a banner agent. Every other type gets the full-screen agent.
     */
    override fun initAgent(): MediationAgent {
        // 1: banner, 2: interstitial, 4: rewarded
        return if (type == 1) BannerAgent(placementId, this)
        else InterstitialAgent(placementId, this)
    }

    fun onFetchSucceeded(agent: MediationAgent, info: AdMetaInfo) {
        // Results from an agent this unit no longer holds are ignored.
        if (agent != this.agent) return
        // The fetched price is handed on as a one-bid OpenRTB response.
        val bid = JSONObject().put("price", info.bid)
        val response = JSONObject().put("seatbid", JSONArray().put(
            JSONObject().put("bid", JSONArray().put(bid))
        ))
        updateBid(response)
        onBidResponse(response)
    }

    fun onFetchFailed(agent: MediationAgent, status: InMobiAdRequestStatus) {
        if (agent != this.agent) return
        // The InMobi status is mapped onto the mediation's error codes.
        onBidRequestFailed(AgentUtils.toBiddingError(status))
    }
}
