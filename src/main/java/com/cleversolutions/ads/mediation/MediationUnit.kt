package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.internal.mediation.MediationHost
import com.cleversolutions.internal.mediation.NetworkInfo
import com.cleversolutions.internal.services.AdsCore

/**
 * One network entry of a waterfall or a bidding round: its network info, price, state code and
 * last error. Log lines go to the owning [manager].
 *
 * statusCode: 0 ready/idle, 1 needs create/init, 2 loading, 3 failed, 4 timeout, 5 no adapter,
 * 6 create failed, 8 asks the waterfall to load again.
 */
abstract class MediationUnit(info: MediationInfo) : AdStatusHandler {

    constructor(network: String) : this(NetworkInfo(network))

    var networkInfo: MediationInfo = info
        internal set

    internal var manager: MediationHost? = null

    /**
     * The status text maps 8 and any unlisted code to "Reload".
     */
    var statusCode: Int = 0

    /** Price per thousand impressions; set by the owner when the unit is placed. */
    internal var unitCpm: Double = 0.0

    override val cpm: Double
        get() = unitCpm

    override var priceAccuracy: Int = 0

    var errorCode: Int = 0
        private set

    private var errorMessage = ""

    /** Requests are refused until this time (millis) after a failure with a delay. */
    private var nextRequestTime = 0L

    private var ignoreMode = false

    override val adType: AdType
        get() = manager?.adType ?: AdType.None

    override val network: String
        get() = networkInfo.net

    override val identifier: String
        get() = networkInfo.identifier

    override val versionInfo: String
        get() = ""

    override val creativeIdentifier: String?
        get() = null

    override val isAdCached: Boolean
        get() = false

    /**
     * Ignore mode blocks requests regardless of any delay.
     */
    open val isRequestAllowed: Boolean
        get() = !ignoreMode && System.currentTimeMillis() >= nextRequestTime

    override val impressionDepth: Int
        get() = AdsCore.impressionDepth

    /**
     * Divided by a million: a stored 2500000 reads as 2.5.
     */
    override val lifetimeRevenue: Double
        get() = AdsCore.impressionRevenue / 1_000_000.0

    override val error: String
        get() = errorMessage

    override val status: String
        get() = when (statusCode) {
            // Code 0 reads Ready only while an ad is cached.
            0 -> if (isAdCached) "Ready" else "Idle"
            1 -> "Not initialized"
            2 -> "Loading"
            3 -> "Failed"
            4 -> "Timeout"
            5 -> "Adapter not found"
            6 -> "Create failed"
            else -> "Reload"
        }

    override fun toggleIgnoreMode() {
        // Each call flips the mode; two calls restore it.
        ignoreMode = !ignoreMode
    }

    fun setError(message: String) {
        // Only the message changes; status and wait stay as they are.
        errorMessage = message
    }

    /**
     * Marks the unit failed; a positive delay refuses requests for that many millis.
     */
    fun setErrorDelay(message: String, delayMillis: Long) {
        errorMessage = message
        statusCode = 3
        // Zero or negative clears the wait; 5000 at time t refuses requests until t + 5000.
        nextRequestTime = if (delayMillis > 0) System.currentTimeMillis() + delayMillis else 0L
    }

    fun onRequestFailed(message: String, code: Int, delayMillis: Long) {
        errorCode = code
        setErrorDelay(message, delayMillis)
    }

    open fun onRequestSuccess() {
        statusCode = 0
        errorCode = 0
        errorMessage = ""
        // A success also clears any failure wait.
        nextRequestTime = 0L
    }

    fun log(message: String, isInfo: Boolean = false) {
        manager?.logMessage(message, this, isInfo)
    }

    fun warning(message: String) {
        manager?.logWarning(message, this)
    }
}
