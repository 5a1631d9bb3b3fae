/*
 * Requests a real-time bid for one AdColony zone. It first checks the request's user IP, then
 * collects AdColony signals asynchronously. On CASHandler it builds an OpenRTB-style JSON body and
 * POSTs it to the AdColony bid endpoint. Both signal success and failure go through
 * postBidRequest, so missing or empty signals and any exception during building end in
 * onBidRequestFailed. The single impression is a video object when adSize is null and a banner
 * object otherwise. onBidResponse passes the reply to updateBid, and initAgent later builds the
 * matching agent from adMarkup.
 */
package com.cleversolutions.adapters.adcolony

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonySignalsListener
import com.cleversolutions.adapters.AdColonyAdapter
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import java.util.UUID
import org.json.JSONObject
import org.json.JSONStringer

internal class AdColonyBiddingUnit(
    type: Int,
    data: MediationInfo,
    private val zoneId: String,
    private val adapter: AdColonyAdapter,
    private val adSize: AdSize?
) : BiddingUnit(type, data) {

    /**
     * Fails at once without collecting signals when the user IP is not valid; otherwise the result
     * arrives later through the signals listener.
     */
    override fun bid(request: BidRequest) {
        if (!request.isValidUserIP()) {
            onBidRequestFailed("Ip Address can not be empty")
            return
        }
        AdColony.collectSignals(object : AdColonySignalsListener {
            override fun onSuccess(response: String) {
                postBidRequest(request, response)
            }

            override fun onFailure() {
                // A signals failure is passed on as null, so buildBidRequest reports it the same
                // way as an empty signals string.
                postBidRequest(request, null)
            }
        })
    }

    private fun buildBidRequest(request: BidRequest, signals: String?) {
        if (signals.isNullOrEmpty()) {
            onBidRequestFailed("Collect signals failed")
            return
        }
        // One random UUID is used as both the request id and the impression id, and it is also
        // stored in this unit's auctionId.
        val auctionId = UUID.randomUUID().toString()
        this.auctionId = auctionId
        // JSONStringer needs matched object and array open/close calls, and each request.append
        // helper writes keys into whichever object is open at that moment, so the order of these
        // calls decides where each field ends up.
        val body = JSONStringer().run {
            `object`()
                .key("id").value(auctionId)
                .key("imp").array()
                .`object`()
                .key("id").value(auctionId)
                .key("tagid").value(zoneId)
                .key("displaymanager").value("AdColony")
                .key("displaymanagerver").value(AdColony.getSDKVersion())

            // Impression fields from the request land inside the impression object opened just
            // above.
            request.appendImpInfo(this)

            key("ext").`object`()
                .key("adc_data").value(signals)
                .key("adc_zone_id").value(zoneId)
                .key("adc_app_id").value(adapter.appID)
                .endObject()

            // A null adSize selects a video impression; instl is 1 only for type 2, so type 4
            // (rewarded, per initAgent) sends 0.
            val dpHeight = adSize?.height
            if (dpHeight == null) {
                key("instl").value(if (type == 2) 1L else 0L)
                key("video").`object`()

                request.appendScreenSizeDP(this)

                key("mimes").array()
                value("video/mp4")
                endArray()
                key("skip").value(1L)
                key("skipmin").value(6L)
                key("skipafter").value(5L)
                key("minduration").value(0L)
                key("maxduration").value(60L)
                key("linearity").value(1L)
                endObject()
            } else {
                key("banner").`object`()
                // Height picks a fixed banner size: 250 dp or more sends 300x250, 90 to 249 (e.g.
                // 120) sends 728x90, and anything up to 89 (e.g. 50) sends 320x50.
                if (dpHeight > 249) {
                    key("h").value(250L)
                    key("w").value(300L)
                } else if (dpHeight > 89) {
                    key("h").value(90L)
                    key("w").value(728L)
                } else {
                    key("h").value(50L)
                    key("w").value(320L)
                }
                key("mimes").array()
                value("text/html")
                value("text/javascript")
                value("image/gif")
                value("image/png")
                value("image/jpeg")
                endArray()
                endObject()
            }

            // Closes the impression object and then the imp array, which returns writing to the
            // top-level object.
            endObject()
            endArray()

            key("app").`object`()
                .key("id").value(adapter.appID)
                .key("publisher").`object`()
                .key("id").value(adapter.appPublisherId)
                .endObject()

            request.appendAppInfo(this)

            endObject()

            key("device").`object`()
            request.appendDeviceInfo(this)
            endObject()

            key("regs").`object`()
            request.appendRegsInfo(this)
            endObject()

            key("user").`object`()
            request.appendUserInfo(this)
            endObject()

            key("at").value(2L)

            request.appendBodyInfo(this)

            endObject()
        }
        // The endpoint carries the adapter's sspId as a query parameter, and the finished body
        // goes out as a string through processPOSTRequest.
        val url = "https://rtb.adcolony.com/bid_request?ssp_id=" + adapter.sspId
        processPOSTRequest(url, body.toString())
    }

    private fun postBidRequest(request: BidRequest, signals: String?) {
        // Building and sending run on CASHandler rather than inside the AdColony listener. Any
        // Throwable, such as a JSONException from mismatched calls, becomes a failed bid, with a
        // fallback message when the exception has none.
        CASHandler.post {
            try {
                buildBidRequest(request, signals)
            } catch (ex: Throwable) {
                onBidRequestFailed(ex.localizedMessage ?: "Request failed")
            }
        }
    }

    /**
     * A missing adMarkup is passed as an empty string, and any type other than 1, 2 or 4 throws
     * NotImplementedError.
     */
    override fun initAgent(): MediationAgent {
        // 1: banner, 2: interstitial, 4: rewarded
        return when (type) {
            1 -> AdColonyBannerAgent(zoneId, adMarkup ?: "")
            2 -> AdColonyInterstitialAgent(zoneId, false, adMarkup ?: "")
            4 -> AdColonyInterstitialAgent(zoneId, true, adMarkup ?: "")
            else -> throw NotImplementedError()
        }
    }

    override fun onBidResponse(response: JSONObject) {
        // The response is applied with updateBid before the base class handles it.
        updateBid(response)
        super.onBidResponse(response)
    }

}
