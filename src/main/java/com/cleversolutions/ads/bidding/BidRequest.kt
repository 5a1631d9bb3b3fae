package com.cleversolutions.ads.bidding

import android.content.Context
import android.os.Build
import com.cleversolutions.internal.services.AdsCore
import org.json.JSONStringer
import java.util.Locale

/**
 * One bid call of a bidding unit: the [context] and the [floor] the bid must beat, and the
 * writers of the OpenRTB 2.5 fields that the device, app and privacy settings give.
 */
class BidRequest internal constructor(
    val context: Context,
    private val floor: Double,
    private val network: String
) {

    fun isValidUserIP(): Boolean {
        val info = AdsCore.deviceInfo
        // Either address is enough. Both null or empty means there is no IP to send.
        return !info.ipv4.isNullOrEmpty() || !info.ipv6.isNullOrEmpty()
    }

    /** Fields of an open impression object. */
    fun appendImpInfo(writer: JSONStringer) {
        // The floor is in USD to match cur, and secure 1 asks for HTTPS creatives.
        writer.key("bidfloor").value(floor)
            .key("bidfloorcur").value("USD")
            .key("secure").value(1L)
    }

    /** Screen width and height in dp. */
    fun appendScreenSizeDP(writer: JSONStringer) {
        val metrics = context.resources.displayMetrics
        // Truncated to whole dp. The device object's w and h are in pixels instead.
        writer.key("w").value((metrics.widthPixels / metrics.density).toLong())
            .key("h").value((metrics.heightPixels / metrics.density).toLong())
    }

    /** Fields of an open app object. */
    fun appendAppInfo(writer: JSONStringer) {
        val info = AdsCore.deviceInfo
        writer.key("bundle").value(context.packageName)
        // Unknown optional fields are left out rather than written as null.
        info.appName?.let { writer.key("name").value(it) }
        info.appVersion?.let { writer.key("ver").value(it) }
    }

    /** Fields of an open device object. */
    fun appendDeviceInfo(writer: JSONStringer) {
        val info = AdsCore.deviceInfo
        val metrics = context.resources.displayMetrics
        info.userAgent?.let { writer.key("ua").value(it) }
        info.ipv4?.let { writer.key("ip").value(it) }
        info.ipv6?.let { writer.key("ipv6").value(it) }
        info.advertisingId?.let { writer.key("ifa").value(it) }
        writer.key("lmt").value(info.limitAdTracking.toLong())
            .key("devicetype").value(info.deviceType.toLong())
            .key("make").value(Build.MANUFACTURER)
            .key("model").value(Build.MODEL)
            .key("os").value("android")
            .key("osv").value(Build.VERSION.RELEASE)
            .key("w").value(metrics.widthPixels.toLong())
            .key("h").value(metrics.heightPixels.toLong())
            .key("language").value(Locale.getDefault().language)
        info.operatorName?.let { writer.key("carrier").value(it) }
    }

    /** Fields of an open regs object. */
    fun appendRegsInfo(writer: JSONStringer) {
        val privacy = AdsCore.privacySettings
        // An unknown COPPA value (null) is sent as 0, the same as not applying.
        writer.key("coppa").value(if (privacy.isAppliesCOPPA(network) == true) 1L else 0L)
        // ext is opened and closed here, so the caller's regs object stays balanced.
        writer.key("ext").`object`()
        // gdpr is 1 whenever consent is known, whether granted or denied. Unknown consent leaves
        // it out.
        privacy.hasConsentGDPR(network)?.let { writer.key("gdpr").value(1L) }
        privacy.isOutSaleCCPA(network)?.let {
            // US Privacy string: version 1, notice given, opt-out Y or N, LSPA not set.
            writer.key("us_privacy").value(if (it) "1YY-" else "1YN-")
        }
        writer.endObject()
    }

    /** Fields of an open user object. */
    fun appendUserInfo(writer: JSONStringer) {
        val consent = AdsCore.privacySettings.hasConsentGDPR(network)
        writer.key("ext").`object`()
        // Unknown consent writes an empty ext object.
        if (consent != null) writer.key("consent").value(if (consent) "1" else "0")
        writer.endObject()
    }

    /** Top-level fields of the request. */
    fun appendBodyInfo(writer: JSONStringer) {
        writer.key("tmax").value(BID_TIMEOUT_MILLIS)
            .key("cur").array().value("USD").endArray()
        // Only a true testMode marks a test request; null counts as false.
        if (AdsCore.testMode == true) writer.key("test").value(1L)
    }

    internal companion object {
        /**
         * Bidders get this 5 second limit through tmax.
         */
        const val BID_TIMEOUT_MILLIS = 5_000L
    }
}
