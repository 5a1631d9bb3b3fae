package com.cleversolutions.internal.services

import okhttp3.Headers
import org.json.JSONObject

/**
 * Result of an HTTP call made by [HttpBidTask]: the status code (0 when no response came),
 * the headers and body of the response, or the error that stopped the call.
 */
internal class HttpResult(
    val code: Int,
    val headers: Headers? = null,
    val body: ByteArray? = null,
    val error: Throwable? = null
) {
    /** The body parsed as a JSON object, or null when it is empty or not JSON. */
    val json: JSONObject?
        get() = try {
            // The body is decoded as UTF-8. A body that is not a JSON object, such as an array,
            // throws here and yields null.
            if (body == null || body.isEmpty()) null else JSONObject(String(body, Charsets.UTF_8))
        } catch (e: Throwable) {
            null
        }
}
