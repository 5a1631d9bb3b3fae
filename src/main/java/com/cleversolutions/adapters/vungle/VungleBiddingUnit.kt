/*
 * Takes part in header bidding for one Vungle placement. bid gets a bid token from the Vungle SDK,
 * writes an OpenRTB-style JSON request and POSTs it, and onBidResponse applies the answer to this
 * unit. initAgent builds the banner or fullscreen agent from adMarkup and throws if no markup has
 * been set. The request and its single impression share one random auction id, which is also kept
 * in auctionId.
 */
package com.cleversolutions.adapters.vungle

import com.cleversolutions.adapters.VungleAdapter
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASUtilities
import com.vungle.warren.Vungle

import java.util.UUID

import org.json.JSONObject
import org.json.JSONStringer

internal class VungleBiddingUnit(
    adType: Int,
    data: MediationInfo,
    private val placementId: String,
    private val adapter: VungleAdapter,
) : BiddingUnit(adType, data) {

    override fun initAgent(): MediationAgent {
        // The !! makes a missing markup throw instead of creating an agent without one.
        val markup = adMarkup!!
        // Type 1 maps to the banner agent and types 2 and 4 to the fullscreen agent; any other
        // type throws NotImplementedError.
        return when (type) {
            1 -> VungleBannerAgent(placementId, markup)
            2,
            4 -> VungleFullscreenAgent(placementId, markup)
            else -> throw NotImplementedError()
        }
    }

    override fun bid(request: BidRequest) {
        // Without a network connection the bid fails at once with CODE_NO_CONNECTION, and no
        // request is sent.
        if (!CASHandler.isNetworkConnected()) {
            onBidRequestFailed(BiddingError(AdError.CODE_NO_CONNECTION, "Not connection"))
            return
        }

        val bidToken = Vungle.getAvailableBidTokens(
            request.context, placementId, 0
        )
        // Tokens that are null, empty or shorter than 10 characters end the bid with a failure
        // message; for example, a 9-character token is rejected as invalid.
        if (bidToken == null || bidToken.isEmpty()) {
            onBidRequestFailed("Bid token is empty")
            return
        }
        if (bidToken.length < 10) {
            onBidRequestFailed("Bid token is invalid")
            return
        }

        // The same id serves as the request id and the impression id and is stored on the unit.
        val auctionId = UUID.randomUUID().toString()
        this.auctionId = auctionId

        // JSONStringer needs every object and array opened here to be closed in order; each
        // endObject or endArray below closes the innermost open one, so moving a key across one of
        // them changes where it lands in the tree.
        val payload = JSONStringer()
        CASUtilities.run {
            payload.`object`()
                .key("id").value(auctionId)
                .key("imp").array()
                .`object`()
                .key("id").value(auctionId)
                .key("tagid").value(placementId)
                .key("displaymanager").value("Vungle")
                .key("displaymanagerver").value(adapter.requiredVersion)
                .also(request::appendImpInfo)
        }
            .key("ext").`object`()
            .key("vungle").`object`()
            .key("bid_token").value(bidToken)
        // Closes the vungle and ext objects, leaving the impression object open for the banner or
        // video block.
        payload.endObject()
            .endObject()

        // Both branches report the screen's full pixel width and height from the request context.
        val metrics = request.context.resources.displayMetrics

        // For type 1 the impression gets instl 1 and a banner object whose ext declares
        // placementtype interstitial; every other type gets a video object instead.
        if (type == 1) {
            payload.key("instl").value(1)
                .key("banner").`object`()
                .key("w").value(metrics.widthPixels)
                .key("h").value(metrics.heightPixels)
                .key("pos").value(7)
                .key("topframe").value(1)
                .key("ext").`object`()
                .key("placementtype").value("interstitial")
                .key("playableonly").value(false)
                .key("allowscustomclosebutton").value(false)
            // Closes only the banner's ext; the banner object itself stays open until the shared
            // close after the branch.
            payload.endObject()
                .key("btype").array().value(4).endArray()
                .key("battr").array()
                .value(1).value(2)
            payload.endArray()
        } else {
            payload
                .key("video").`object`()
                .key("w").value(metrics.widthPixels)
                .key("h").value(metrics.heightPixels)
                .key("mimes").array().value("video/mp4")
            payload.endArray()
                .key("protocols").array()
                .value(2).value(5)
            payload.endArray()
                .key("skip").value(1)
                .key("skipmin").value(6)
                .key("skipafter").value(5)
                .key("minduration").value(0)
                .key("maxduration").value(60)
                .key("linearity").value(1)
                .key("minbitrate").value(250)
                .key("maxbitrate").value(9999)
                .key("boxingallowed").value(1)
                .key("playbackmethod").array()
                .value(1).value(2).value(3).value(4)
            payload.endArray()
                .key("delivery").array()
                .value(2)
            payload.endArray()
                .key("pos").value(7)
        }
        // Closes the banner or video object, then the impression object and the imp array,
        // returning to the root object.
        payload.endObject()
            .endObject()
            .endArray()
            .key("app").`object`()
            .key("id").value(adapter.appID)
            .key("publisher").`object`()
            .key("id").value(adapter.publisherId)
        // Closes publisher; appendAppInfo then writes into the still-open app object before it is
        // closed.
        payload.endObject()
            .also(request::appendAppInfo)
            .endObject()
            .key("device").`object`()
            .also(request::appendDeviceInfo)
            .endObject()
            .key("regs").`object`()
            .also(request::appendRegsInfo)
            .endObject()
            .key("user").`object`()
            .also(request::appendUserInfo)
            .endObject()
            .key("at").value(1)
        // The request adds its own root-level fields before the root object is closed.
        request.appendBodyInfo(payload)
        payload.endObject()

        // The endpoint path ends with the adapter's endPointId.
        val url = "https://rtb.ads.vungle.com/bid/t/" + adapter.endPointId
        val body = payload.toString()
        processPOSTRequest(url, body)
    }

    override fun onBidResponse(response: JSONObject) {
        // The response is applied to this unit before the base class handles it.
        updateBid(response)
        super.onBidResponse(response)
    }
}
