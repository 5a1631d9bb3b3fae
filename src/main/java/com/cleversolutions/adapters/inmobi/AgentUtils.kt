/*
 * Shared helpers for InMobi agents and bidding. One builds the request extras that name the
 * mediation caller and its version; the other turns a failed request status into a bidding error.
 */
package com.cleversolutions.adapters.inmobi

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.mediation.MediationAgent
import com.inmobi.ads.InMobiAdRequestStatus

internal object AgentUtils {

    /** Request extras that tell InMobi which mediation and version asks. */
    fun createExtras(agent: MediationAgent): Map<String, String> {
        // tp-ver carries the calling agent's versionInfo.
        return mapOf("tp" to "mediation", "tp-ver" to agent.versionInfo)
    }

    // Maps InMobi request statuses to mediation load error codes
    fun toBiddingError(status: InMobiAdRequestStatus): BiddingError {
        // For example, REQUEST_TIMED_OUT becomes CODE_NO_CONNECTION. Any status not listed is
        // treated as internal and carries the SDK message, or "Internal" when that message is
        // null.
        return when (status.statusCode) {
            InMobiAdRequestStatus.StatusCode.NO_FILL -> BiddingError(AdError.CODE_NO_FILL, "No Fill")
            InMobiAdRequestStatus.StatusCode.NETWORK_UNREACHABLE,
            InMobiAdRequestStatus.StatusCode.REQUEST_TIMED_OUT -> BiddingError(AdError.CODE_NO_CONNECTION, "No connection")
            else -> BiddingError(AdError.CODE_INTERNAL_ERROR, status.message ?: "Internal")
        }
    }
}
