/*
 * Adapts the SDK's load, show and revenue listener interfaces to one bridge callback. Each event
 * is posted through CallbackTask with its action code, so the bridge receives it on CallbackTask's
 * single worker thread and not on the SDK's calling thread.
 */
package com.cleversolutions.ads.unity;

import com.cleversolutions.ads.AdError;
import com.cleversolutions.ads.AdPaidCallback;
import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.LoadAdCallback;

final class UnityAdListener implements AdPaidCallback, LoadAdCallback {

    final CASCallback callback;
    final boolean rewarded;

    UnityAdListener(CASCallback callback, boolean rewarded) {
        this.callback = callback;
        this.rewarded = rewarded;
    }

    @Override
    public void onAdFailedToLoad(AdError adError) {
        CallbackTask.post(callback, CallbackTask.LOAD_FAILED, null, adError.getCode());
    }

    @Override
    public void onAdLoaded() {
        CallbackTask.post(callback, CallbackTask.LOAD_SUCCESSFULLY, null, 0);
    }

    @Override
    public void onAdRevenuePaid(AdStatusHandler adStatusHandler) {
        CallbackTask.post(callback, CallbackTask.REVENUE_PAID, adStatusHandler, 0);
    }

    @Override
    public void onShowFailed(String s) {
        // The show failure arrives as a string, so it is wrapped in an AdError to get a numeric
        // code, the same form that LOAD_FAILED carries.
        CallbackTask.post(callback, CallbackTask.SHOW_FAILED, null, new AdError(s).getCode());
    }

    @Override
    public void onShown(AdStatusHandler adStatusHandler) {
        CallbackTask.post(callback, CallbackTask.SHOW_SUCCESSFULLY, adStatusHandler, 0);
    }

    @Override
    public void onClosed() {
        CallbackTask.post(callback, CallbackTask.CLOSED, null, 0);
    }

    @Override
    public void onClicked() {
        CallbackTask.post(callback, CallbackTask.CLICKED, null, 0);
    }

    @Override
    public void onComplete() {
        // Completion is forwarded as REWARDED only when the listener was created for a rewarded
        // ad; otherwise it is dropped.
        if (rewarded) {
            CallbackTask.post(callback, CallbackTask.REWARDED, null, 0);
        }
    }
}
