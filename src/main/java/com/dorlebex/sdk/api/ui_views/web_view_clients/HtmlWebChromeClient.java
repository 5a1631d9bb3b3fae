package com.dorlebex.sdk.api.ui_views.web_view_clients;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.cleversolutions.adapters.dorlebex.DorlebexLogger;

/**
 * Chrome client of the ad web views; it passes the page's console to the debug log.
 */
public class HtmlWebChromeClient extends WebChromeClient {
    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        DorlebexLogger.logDebug("HtmlWebChromeClient", message.message());
        return true;
    }
}
