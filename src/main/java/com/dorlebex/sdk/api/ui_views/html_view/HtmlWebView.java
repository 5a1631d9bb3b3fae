/*
 * A WebView prepared for HTML ad content. The constructor runs configureSettings, which links a
 * VisibilityTracker to an optional listener and then sets display, storage, JavaScript, plugin,
 * cache and layout options, many behind API-level checks. applySettings lets a JSON object
 * override a subset of those settings, and its defaults match what configureSettings sets.
 * Scrolling is neutralised through empty or false-returning overrides. destroyWebView clears the
 * loaded page and history.
 */
package com.dorlebex.sdk.api.ui_views.html_view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Build.VERSION;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;

import com.dorlebex.sdk.api.general.VisibilityCallback;
import com.dorlebex.sdk.api.general.VisibilityTracker;
import com.dorlebex.sdk.api.general.utils.SdkDebug;
import com.dorlebex.sdk.api.players.web_player.WebViewVisibilityListener;

import org.json.JSONObject;

public class HtmlWebView extends WebView {
    private static final String TAG = HtmlWebView.class.getSimpleName();
    private VisibilityTracker visibilityTracker;
    private WebViewVisibilityListener visibilityListener;

    public HtmlWebView(Context context) {
        super(context);
        try {
            // A failure part way through is logged and swallowed, leaving the view with whatever
            // settings were applied before the throw.
            configureSettings(context);
        } catch (Exception e) {
            Log.d(TAG, "HtmlFiveWebView | Constructor | Exception: " + e.getLocalizedMessage());
        }

        // Set again here after configureSettings, so it
        // applies even when configuration threw part way.
        if (Build.VERSION.SDK_INT >= 21) {
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

    }

    private void configureSettings(Context context) {
        // Guarded so the tracker and its callback are created at most once per view.
        if (visibilityTracker == null) {
            visibilityTracker = new VisibilityTracker(this);
            visibilityTracker.setCallback(new VisibilityCallback() {
                public void onVisibilityChange(boolean visible) {
                    // The listener is read at each change, so it can be set after construction;
                    // changes that arrive before it is set are dropped.
                    if (visibilityListener != null) {
                        visibilityListener.onVisibilityChanged(visible);
                    }

                }
            });
        }

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // Overwritten at the end of configureSettings by NARROW_COLUMNS, TEXT_AUTOSIZING or
        // NORMAL.
        getSettings().setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);

        if (Build.VERSION.SDK_INT >= 19) {
            // This setter is static, so the SdkDebug flag turns remote debugging on or off for
            // every WebView in the app, not just this one.
            WebView.setWebContentsDebuggingEnabled(SdkDebug.enabled);
        }

        setDrawingCacheBackgroundColor(0);
        // Alpha 1 out of 255 gives an almost fully transparent black background.
        setBackgroundColor(Color.argb(1, 0, 0, 0));
        setFocusableInTouchMode(true);
        setFocusable(true);

        if (VERSION.SDK_INT < 23) {
            setAnimationCacheEnabled(true);
        }

        if (VERSION.SDK_INT >= 16) {
            // Before the view is attached, getRootView returns the view itself, so both calls
            // clear this view's own background drawable.
            setBackground(null);
            getRootView().setBackground(null);
        } else {
            getRootView().setBackgroundDrawable(null);
        }

        if (VERSION.SDK_INT < 19) {
            String path = context.getDir("database", Context.MODE_PRIVATE).getPath();
            getSettings().setDatabasePath(path);
        }

        getSettings().setDatabaseEnabled(true);

        if (VERSION.SDK_INT < 17) {
            getSettings().setEnableSmoothTransition(true);
        }

        if (VERSION.SDK_INT < 18) {
            getSettings().setRenderPriority(RenderPriority.HIGH);
        }

        getSettings().setBuiltInZoomControls(false);
        getSettings().setDisplayZoomControls(false);

        getSettings().setGeolocationDatabasePath(context.getFilesDir().toString());
        getSettings().setAllowContentAccess(false);

        getSettings().setDefaultTextEncodingName("utf-8");
        getSettings().setGeolocationEnabled(true);
        getSettings().setSupportMultipleWindows(false);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setBlockNetworkImage(false);
        // The plugin state comes from the app's "settings" preferences: 0 or a missing key gives
        // OFF, 1 gives ON_DEMAND, 2 gives ON, and any other value leaves it unchanged.
        SharedPreferences sharedPref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (VERSION.SDK_INT < 18) {
            int pluginstate = sharedPref.getInt("enableflash", 0);
            switch (pluginstate) {
                case 0:
                    getSettings().setPluginState(PluginState.OFF);
                    break;
                case 1:
                    getSettings().setPluginState(PluginState.ON_DEMAND);
                    break;
                case 2:
                    getSettings().setPluginState(PluginState.ON);
            }
        }

        if (VERSION.SDK_INT < 18) {
            getSettings().setSavePassword(false);
        }

        // An empty object applies every default in applySettings; the explicit calls after it set
        // the same values again.
        this.applySettings(new JSONObject());
        if (VERSION.SDK_INT >= 17) {
            getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        getSettings().setDomStorageEnabled(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setSupportZoom(false);
        if (VERSION.SDK_INT >= 16) {
            getSettings().setAllowFileAccessFromFileURLs(false);
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        getSettings().setSaveFormData(false);
        getSettings().setLoadWithOverviewMode(false);
        getSettings().setUseWideViewPort(false);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (VERSION.SDK_INT >= 16) {
            this.setLayerType(LAYER_TYPE_HARDWARE, null);
        }

        if (VERSION.SDK_INT >= 21) {
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // The textreflow preference wins; otherwise API 19 and up tries TEXT_AUTOSIZING and falls
        // back to NORMAL if the WebView rejects it with IllegalArgumentException.
        if (sharedPref.getBoolean("textreflow", false)) {
            getSettings().setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
        } else if (VERSION.SDK_INT >= 19) {
            try {
                getSettings().setLayoutAlgorithm(LayoutAlgorithm.TEXT_AUTOSIZING);
            } catch (IllegalArgumentException e) {
                getSettings().setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
            }
        } else {
            getSettings().setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
        }

    }

    public synchronized void destroyWebView() {
        // Loading an empty URL first replaces the current page before loading stops and history is
        // cleared; WebView.destroy is not called here.
        loadUrl("");
        stopLoading();
        clearHistory();
        removeAllViews();
        destroyDrawingCache();
    }

    /**
     * Missing keys fall back to defaults, so {"setCacheMode": 1} sets LOAD_CACHE_ELSE_NETWORK and
     * resets every other listed setting to its default; a null object skips all of this and only
     * sets the background.
     */
    public void applySettings(JSONObject settings) {
        if (settings != null) {
            if (VERSION.SDK_INT >= 17) {
                // The JSON key has to match this spelling exactly, or the default false is used.
                getSettings().setMediaPlaybackRequiresUserGesture(settings.optBoolean("setMediaPlaybackRequiersGesture", false));
            }

            getSettings().setDomStorageEnabled(settings.optBoolean("setDomStorageEnabled", true));
            getSettings().setAllowFileAccess(settings.optBoolean("setAllowFileAccess", true));
            getSettings().setSupportZoom(settings.optBoolean("setZoomSupport", false));
            if (VERSION.SDK_INT >= 16) {
                getSettings().setAllowFileAccessFromFileURLs(settings.optBoolean("setAllowFileAccessFromFileUrls", false));
                getSettings().setAllowUniversalAccessFromFileURLs(settings.optBoolean("setAllowUniversalAccessFromFileURLs", false));
                // A hardware layer is the default; only an explicit false selects software, and
                // below API 16 neither is set here.
                if (settings.optBoolean("setHardwareAcceleration", true)) {
                    this.setLayerType(LAYER_TYPE_HARDWARE, null);
                } else {
                    this.setLayerType(LAYER_TYPE_SOFTWARE, null);
                }
            }

            getSettings().setSaveFormData(settings.optBoolean("setSaveFormData", false));
            getSettings().setLoadWithOverviewMode(settings.optBoolean("setLoadWithOverviewMode", false));
            getSettings().setUseWideViewPort(settings.optBoolean("setUseWideViewPort", false));
            getSettings().setCacheMode(settings.optInt("setCacheMode", WebSettings.LOAD_NO_CACHE));
            if (settings.has("setBackgroundColor")) {
                try {
                    setBackgroundColor(Color.argb(1, 0, 0, 0));
                } catch (Exception e) {
                    ;
                }
            }
        }

        setBackgroundColor(Color.argb(1, 0, 0, 0));
    }

    /**
     * Together with the empty scrollTo and the false-returning overScrollBy, this keeps the view's
     * scroll position from changing.
     */
    public void computeScroll() {
    }

    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return false;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    public void scrollTo(int x, int y) {
    }

    public void setWebViewVisibilityListener(WebViewVisibilityListener visibilityListener) {
        // Replaces any earlier listener; passing null stops forwarding, since the tracker callback
        // checks for null.
        this.visibilityListener = visibilityListener;
    }
}
