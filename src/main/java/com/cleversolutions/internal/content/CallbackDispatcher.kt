/*
 * Delivers one ad event to an AdCallback on the main handler. dispatch stores a code and payload,
 * then posts this runnable through CASHandler.main. run maps the code to a callback method.
 * Callers create a new dispatcher for each event, because each instance keeps only one code/result
 * pair.
 */
package com.cleversolutions.internal.content

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.ErrorMessages
import com.cleversolutions.basement.CASHandler

class CallbackDispatcher(private val callback: AdCallback?) : Runnable {
    /**
     * -1 matches no branch, so a run before dispatch does nothing.
     */
    private var resultCode = -1
    private var result: Any = Unit

    override fun run() {
        callback?.apply {
            invokeCallback(this, resultCode, result)
        }
    }

    fun dispatch(resultCode: Int, result: Any) {
        this.resultCode = resultCode
        this.result = result
        if (callback != null) {
            CASHandler.main(this)
        }
    }

    /**
     * Codes: 0 clicked, 1 complete, 2 closed, 3 show failed with a String message, 5 shown, 6
     * revenue paid (AdPaidCallback only). Code 7 expands to 5 then 6, and code 4 expands to 3 then
     * 2, all with the same payload.
     */
    private fun invokeCallback(callback: AdCallback, code: Int, result: Any) {
        try {
            when (code) {
                2 -> callback.onClosed()
                1 -> callback.onComplete()
                5 -> callback.onShown(result as AdStatusHandler)
                7 -> {
                    // Each nested call has its own try, so a throwing onShown still lets the paid
                    // callback run.
                    invokeCallback(callback, 5, result)
                    invokeCallback(callback, 6, result)
                }
                6 -> {
                    if (callback is AdPaidCallback) {
                        callback.onAdRevenuePaid(result as AdStatusHandler)
                    }
                }
                0 -> callback.onClicked()
                3 -> callback.onShowFailed(result as String)
                4 -> {
                    invokeCallback(callback, 3, result)
                    invokeCallback(callback, 2, result)
                }
            }
        } catch (th: Throwable) {
            // Listener exceptions and payload ClassCastExceptions are logged here and never escape
            // the posted runnable.
            ErrorLogger.log(th, ErrorMessages.create("Callback: $code", ": "), "CAS", th)
        }
    }
}
