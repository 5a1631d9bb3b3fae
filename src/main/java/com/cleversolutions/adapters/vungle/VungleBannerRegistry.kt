/*
 * Keeps, for each placement id, a weak reference to the banner agent that currently owns that
 * placement, and converts Vungle exceptions into mediation load failures for any agent.
 */
package com.cleversolutions.adapters.vungle

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.mediation.MediationAgent
import com.vungle.warren.error.VungleException

import java.lang.ref.WeakReference

internal object VungleBannerRegistry {

    /**
     * A null value and a cleared reference both mean that no agent holds the placement.
     */
    val banners = HashMap<String, WeakReference<VungleBannerAgent>?>()

    // Maps Vungle exception codes to mediation load errors
    fun reportLoadError(agent: MediationAgent, error: VungleException?) {
        // A null exception is reported as an unknown internal error.
        if (error == null) {
            agent.onAdFailedToLoad("Unknown error", AdError.CODE_INTERNAL_ERROR)
            return
        }
        // Grouped codes share one message and error code, with the optional float passed through
        // unchanged; for example, code 23 gives "No connection" with CODE_NO_CONNECTION and 10f,
        // and any code not listed falls through to "Unknown error".
        when (error.exceptionCode) {
            1 -> {
                agent.onAdFailedToLoad("No Fill", AdError.CODE_NO_FILL)
            }
            // Only this group forwards the SDK's own localized message.
            3, 5, 12, 13, 17, 18, 19, 28, 29, 30, 34, 35, 36 ->
                agent.onAdFailedToLoad(error.localizedMessage, AdError.CODE_CONFIGURATION_ERROR, 360f)
            6, 7, 9, 16 ->
                agent.onAdFailedToLoad("Not initialized", AdError.CODE_INTERNAL_ERROR)
            8 ->
                agent.onAdFailedToLoad("Instance already presenting or loading", AdError.CODE_INTERNAL_ERROR, 5f)
            10, 25 ->
                agent.onAdFailedToLoad("Operation canceled", AdError.CODE_INTERNAL_ERROR)
            11, 20, 23, 24, 33, 38 ->
                agent.onAdFailedToLoad("No connection", AdError.CODE_NO_CONNECTION, 10f)
            14, 21, 22, 26 ->
                agent.onAdFailedToLoad("Server error", AdError.CODE_NO_CONNECTION)
            15 -> {
                agent.onAdFailedToLoad("Already playing", AdError.CODE_INTERNAL_ERROR)
            }
            27, 31, 32 -> {
                agent.onAdFailedToLoad("WebView Error", AdError.CODE_INTERNAL_ERROR)
            }
            4, 37 -> {
                agent.onAdFailedToLoad("Ad Expired", AdError.CODE_NOT_READY, 0f)
            }
            else -> agent.onAdFailedToLoad("Unknown error", AdError.CODE_INTERNAL_ERROR)
        }
    }
}
