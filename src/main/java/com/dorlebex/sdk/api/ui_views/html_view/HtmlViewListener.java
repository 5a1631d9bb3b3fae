package com.dorlebex.sdk.api.ui_views.html_view;

import org.json.JSONObject;

/**
 * Events of an HtmlView and its page; every method does nothing, so a listener overrides only
 * what it needs.
 */
public class HtmlViewListener {
    public void onHtmlStartLoading() {
    }

    public void onHtmlFinishedLoading() {
    }

    public void onViewReady() {
    }

    public void onViewReady2() {
    }

    /**
     * data carries details from the page; InterstitialAd ignores it.
     */
    public void onNotifyIsAdReady(boolean isReady, JSONObject data) {
    }

    public void onNotifyIsVastReady(boolean isReady, JSONObject data) {
    }

    public void onAdStateChanged(HtmlView.AdState state) {
    }

    public void onRewardedVideoStarted() {
    }

    public void onRewarded() {
    }

    public void onOpenMaximized() {
    }

    public void onToggleWidgetState(boolean isVisible) {
    }

    public void onDone() {
    }

    public void onClose() {
    }

    /**
     * InterstitialAd treats this as a load failure only while no ad is on screen.
     */
    public void onErrorReceived() {
    }
}
