/*
 * Declares the calls a page's JavaScript can make into native code once an implementing object is
 * registered with addJavascriptInterface. Each method carries @JavascriptInterface, which WebView
 * requires from API 17 onward for a method to be visible to scripts. The calls cover ad readiness
 * and state, clicks and closing, rewards, event reporting, stored parameters, orientation and
 * loading state. These calls arrive on a WebView background thread rather than the UI thread, so
 * implementations must move view work to the main thread.
 */
package com.dorlebex.sdk.api.ui_views.html_view;

import android.webkit.JavascriptInterface;

public interface JavascriptBridge {
    @JavascriptInterface
    void forwardToGooglePlay(String appId, String googlePlayLink, String advertiserId, String itemId, String itemType, String position);

    /**
     * Like the other methods that take a callback string, this returns void, so any result has to
     * reach the page by a separate route.
     */
    @JavascriptInterface
    void getLocalParameter(String key, String callback);

    @JavascriptInterface
    void getParentalLockStatus(String callback);

    @JavascriptInterface
    void notifyIsAdReady(boolean isReady, String message);

    @JavascriptInterface
    void notifyIsVastAdReady(boolean isReady);

    /**
     * Overload of the one-argument form; the page chooses between the two by how many arguments it
     * passes.
     */
    @JavascriptInterface
    void notifyIsVastAdReady(boolean isReady, String message);

    @JavascriptInterface
    void onAdStateChanged(int state);

    @JavascriptInterface
    void onDone();

    @JavascriptInterface
    void onGetAdvertiserId(String callback);

    @JavascriptInterface
    void onInitWebViewWithProperties(String properties);

    @JavascriptInterface
    void onInvokeAboutClick();

    @JavascriptInterface
    void onInvokeCloseClick();

    @JavascriptInterface
    void onInvokeMaximize();

    @JavascriptInterface
    void onInvokeParentalClick();

    @JavascriptInterface
    void onRewarded();

    @JavascriptInterface
    void onRewardedVideoStarted();

    @JavascriptInterface
    void onSendConversionEvent(String eventName, String category, String action, String label, String itemId, String itemType);

    @JavascriptInterface
    void onSendImpressionEvent(String category, String action, String label, String itemId);

    @JavascriptInterface
    void onStoreLocalParameter(String key, String value, String callback);

    @JavascriptInterface
    void onViewReady();

    @JavascriptInterface
    void onViewReady2();

    @JavascriptInterface
    void playVideo(String videoUrl);

    @JavascriptInterface
    void sendEvent(String category, String action, String label, String itemId, String itemType);

    @JavascriptInterface
    void sendURLEvent(String url);

    @JavascriptInterface
    void setBlockClick(boolean blocked);

    @JavascriptInterface
    void setDeviceOrientation(int orientation);

    @JavascriptInterface
    void simulateClick(String elementId, int index);

    @JavascriptInterface
    void toggleLoadingState(String state);

    @JavascriptInterface
    void toggleWidgetState(boolean enabled);
}
