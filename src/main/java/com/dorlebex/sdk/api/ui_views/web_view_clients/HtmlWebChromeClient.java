package com.dorlebex.sdk.api.ui_views.web_view_clients;

import android.webkit.WebChromeClient;

/**
 * Chrome client of the ad web views.
 */
public class HtmlWebChromeClient extends WebChromeClient {
}
