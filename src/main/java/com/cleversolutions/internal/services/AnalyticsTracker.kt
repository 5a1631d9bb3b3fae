/*
 * Decides which SDK analytics events are sent, using a bit set of flags taken from AdSettings, and
 * passes them to CASAnalytics.handler or else to a Firebase implementation created on first use.
 * Bit 1 covers mediation events of non-banner agents, 2 covers banner agents, 4 covers the
 * "LastPage" loader, 8 blocks logEvent, 0x10 enables show-skipped errors, 0x80 and 0x100 select
 * the two impression events, and 0x200 affects getScale. Every logging path ends in sendEvent,
 * which catches errors thrown by the handler.
 */
package com.cleversolutions.internal.services

import android.os.Bundle
import android.util.Log
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.ErrorMessages
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.basement.CASUtilities
import com.cleversolutions.internal.AdSettings
import com.cleversolutions.internal.content.AdImpression
import com.cleversolutions.internal.impl.FirebaseAnalyticsImpl
import kotlin.math.roundToLong

internal class AnalyticsTracker {

    // Replaced by the settings flags while it still holds this initial value
    private var flags = 4
    /**
     * Revenue scale used by getScale; applySettings sets it to 1 - percent/100, so 25 percent
     * gives 0.75.
     */
    private var scale = 0.9f

    private var analyticsImpl: FirebaseAnalyticsImpl? = null
    /**
     * Keeps the Firebase lookup to one attempt, made once a context is available.
     */
    private var needsInit = true

    /**
     * Apply settings
     */
    fun applySettings(data: AdSettings) {
        // Flags are taken from the first settings whose value differs from 4; settings that carry
        // exactly 4 leave them open to replacement again. Test mode adds bit 8, which makes
        // logEvent drop every event.
        if (flags == 4) {
            flags = data.analyticsFlags
            if (AdsCore.instance.testMode == true) {
                flags = flags or 8
            }
        }
        val percent = data.scalePercent
        // Out-of-range percentages keep the previous scale; 0 gives 1.0 and 100 gives 0.
        if (percent in 0..100) {
            scale = 1f - percent / 100f
        }
    }

    /**
     * Tracks CAS events
     */
    fun logEvent(key: String, content: Bundle) {
        if ((flags and 8) == 8) return
        if (!CAS.settings.analyticsCollectionEnabled) return

        sendEvent(key, content)
    }

    /**
     * Log AdImpression revenue to Ads Analytic
     */
    fun logImpression(impression: AdImpression) {
        if (impression.priceAccuracy == 2) return

        // With flags 0x180 both events are sent, built from the same bundle.
        val logOwnImpression = (flags and 0x80) == 0x80
        val logFirebaseImpression = (flags and 0x100) == 0x100

        if (logOwnImpression || logFirebaseImpression) {
            val paramsBundle = Bundle()
            paramsBundle.putString("ad_platform", "CAS")
            paramsBundle.putString("ad_source", impression.network)
            paramsBundle.putString("ad_format", impression.adType.name)
            paramsBundle.putString("ad_unit_name", impression.identifier)
            paramsBundle.putString("currency", "USD")
            paramsBundle.putDouble("value", impression.roundedRevenue)

            if (logFirebaseImpression) {
                sendEvent("ad_impression", paramsBundle)
            }
            if (logOwnImpression) {
                sendEvent(CASAnalytics.eventNameForImpressions, paramsBundle)
            }
        }
    }

    fun logMediationEvent(agent: MediationAgent, action: String, sequence: String?) {
        val isLoaderCall = agent.network == "LastPage"
        // The loader check comes first, so an agent named "LastPage" uses scope 4 even if it is a
        // banner. For example, flags 5 let non-banner agents (1) and the loader (4) through but
        // drop banners (2).
        val scope = when {
            isLoaderCall -> 4
            agent is MediationBannerAgent -> 2
            else -> 1
        }
        if ((flags and scope) != scope) return
        // Log Firebase
        val paramsBundle = Bundle()
        paramsBundle.putString("ad", agent.adType.name)
        paramsBundle.putString("action", action)
        paramsBundle.putString("adapter", agent.identifier)
        if ("TryShow" == action) {
            // A failure while reading the price is logged, and the event is still sent without a
            // price.
            try {
                if (agent.priceAccuracy == 2) {
                    paramsBundle.putLong("price", 0)
                } else {
                    // Price in thousandths, for example cpm 0.0123 gives 12.3, which rounds to 12.
                    paramsBundle.putLong("price", (agent.cpm * 1000.0).roundToLong())
                }
            } catch (th: Throwable) {
                ErrorLogger.logError(th, ErrorMessages.build("Analytics cpm failed", ": "), "CAS", th)
            }
        }
        if (!sequence.isNullOrEmpty()) {
            paramsBundle.putString("waterfall", sequence)
        }
        sendEvent(CASAnalytics.eventNameForMediation, paramsBundle)
    }

    fun logLoadError(errorMessage: String) {
        // Only the collection setting is checked here; no flag bit is consulted.
        if (CAS.settings.analyticsCollectionEnabled) {
            logErrorEvent("LoadData", "Waterfall", errorMessage)
        }
    }

    private fun logErrorEvent(action: String, ad: String, msg: String) {
        // Log Firebase
        val paramsBundle = Bundle()
        paramsBundle.putString("ad", ad)
        paramsBundle.putString("action", action)
        paramsBundle.putString("msg", msg)
        sendEvent(CASAnalytics.eventNameForErrors, paramsBundle)
    }

    private fun sendEvent(key: String, content: Bundle) {
        // A registered external handler takes precedence on every call, even after Firebase was
        // created.
        val handler = CASAnalytics.handler
        if (handler != null) {
            dispatchToHandler(handler, key, content)
        } else {
            if (needsInit) {
                val context = AdsCore.instance.contextService.contextOrNull
                // Without a context, needsInit stays true, so the lookup is retried on a later
                // event, and this event is dropped.
                if (context == null) {
                    Log.w("CAS", "Analytics handler have not context")
                } else {
                    // Cleared before the attempt, so a failed or absent Firebase is not looked up
                    // again.
                    needsInit = false
                    var impl: FirebaseAnalyticsImpl? = null
                    try {
                        if (CASUtilities.findClass("com.google.firebase.analytics.FirebaseAnalytics") != null) {
                            impl = FirebaseAnalyticsImpl(context)
                        }
                    } catch (th: Throwable) {
                        ErrorLogger.logError(
                            th,
                            ErrorMessages.build("Initialize Firebase Analytics error", ": "),
                            "CAS",
                            th
                        )
                    }
                    analyticsImpl = impl
                }
            }
            analyticsImpl?.let {
                dispatchToHandler(it, key, content)
            }
        }
    }

    private fun dispatchToHandler(handler: CASAnalytics.Handler, key: String, content: Bundle) {
        try {
            handler.log(key, content)
        } catch (e: ClassNotFoundException) {
            if (AdsCore.instance.isDebugMode) {
                Log.d("CAS", "Analytics Class Not Found. $key ignored.")
            }
        } catch (e: Throwable) {
            ErrorLogger.logError(e, ErrorMessages.build("Analytics", ": "), "CAS", e)
        }
    }

    /**
     * Get revenue scale: 1 when impressions are logged and flag 0x200 is not set,
     * otherwise the configured scale.
     */
    fun getScale(): Float {
        // For example, flags 0x80 give 1, while flags 0x280 or flags 0 give the configured scale.
        return if ((flags and 0x200) != 0x200
            && ((flags and 0x80) == 0x80 || (flags and 0x100) == 0x100)
        ) 1f else scale
    }

    fun logShowSkipped(ad: String, error: String) {
        if ((flags and 0x10) == 0x10) {
            logErrorEvent("ShowSkipped", ad, error)
        }
    }

}
