/*
 * A Runnable with two roles: built with a request builder, it runs the HTTP call on the IO
 * handler; built with a result, it hands that result to the listeners. The request phase adds JSON
 * headers when there is a body, executes the call through AdsCore's httpClient, wraps the outcome
 * in an HttpResult, and posts a new result-only task to CASHandler. The bidding constructor also
 * adds OpenRTB version and User-Agent headers. Failures become an HttpResult that carries the
 * error and the last known code.
 */
package com.cleversolutions.internal.services

import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.mediation.LogBuilder
import com.cleversolutions.basement.CASHandler
import okhttp3.Request

/**
 * Task to send Http request on IO Thread with header:
 * - "Accept-Charset" = "UTF-8"
 * - "Accept-Language" = "en-US"
 *
 * Requests with a body also get JSON "Content-Type" and "Accept" headers.
 * The result is delivered through [CASHandler].
 */
internal class HttpBidTask private constructor(
    private val requestBuilder: Request.Builder?,
    private val response: HttpResult?,
    private val listener: HttpResponseListener?,
    private val bidListener: BiddingResponseListener?
) : Runnable {

    /**
     * For plain requests: adds only the charset and language headers.
     */
    constructor(request: Request.Builder, listener: HttpResponseListener?) : this(
        request
            .header("Accept-Charset", "UTF-8")
            .header("Accept-Language", "en-US"),
        null,
        listener, null
    )

    /**
     * For bid requests: also sends the OpenRTB version and an SDK User-Agent, and delivers parsed
     * results to bidListener.
     */
    constructor(
        request: Request.Builder,
        bidListener: BiddingResponseListener?,
        listener: HttpResponseListener?
    ) : this(
        request
            .header("Accept-Charset", "UTF-8")
            .header("Accept-Language", "en-US")
            .header("x-openrtb-version", "2.5")
            .header("User-Agent", LogBuilder.newBuilder("CAS/").append(CAS.getSDKVersion()).toString()),
        null,
        listener, bidListener
    )

    override fun run() {
        // Delivery phase: the HTTP listener is called first, then the bid listener gets the JSON,
        // or a BiddingError with the code and the error text when no JSON is present.
        if (response != null) {
            listener?.onReceiveHttpResponse(response)
            if (bidListener != null) {
                val json = response.json
                if (json != null) {
                    bidListener.onBidResponse(json)
                } else {
                    bidListener.onBidRequestFailed(BiddingError(response.code, response.error.toString()))
                }
            }
        } else if (requestBuilder != null) {
            val request: Request = requestBuilder.run {
                val request = build()
                // The builder is built once to inspect the body; if there is one, the JSON headers
                // are set on the same builder and it is built again.
                if (request.body() != null) {
                    requestBuilder.header("Content-Type", "application/json; charset=utf-8")
                    requestBuilder.header("Accept", "application/json")
                    requestBuilder.build()
                } else {
                    request
                }
            }
            val call = AdsCore.instance.httpClient.newCall(request)
            // Captured outside the call, so a failure while reading the body keeps the received
            // HTTP code; a failure before any response leaves it at 0.
            var code = 0
            val result = runCatching {
                // use closes the response once the body bytes are read.
                call.execute().use {
                    code = it.code()
                    val headers = it.headers().newBuilder().build()
                    // 204 and 304 get an empty body without reading one.
                    if (code == 204 || code == 304) {
                        HttpResult(code, headers, byteArrayOf())
                    } else {
                        HttpResult(code, headers, it.body()?.bytes())
                    }
                }
            }.getOrElse { HttpResult(code, error = it) }
            // The posted task has no builder, so its run goes straight to delivery.
            CASHandler.post(HttpBidTask(null, result, listener, bidListener))
        }
    }

    /**
     * Start task by posting the request to the IO handler
     */
    fun start() {
        // Only tasks with a builder are posted. If posting throws, a failure with code 0 is
        // delivered at once on the calling thread.
        try {
            requestBuilder?.let {
                CASHandler.postIO(this)
            }
        } catch (e: Throwable) {
            HttpBidTask(null, HttpResult(0, error = e), listener, bidListener).run()
        }
    }

    interface HttpResponseListener {
        fun onReceiveHttpResponse(result: HttpResult)
    }
}
