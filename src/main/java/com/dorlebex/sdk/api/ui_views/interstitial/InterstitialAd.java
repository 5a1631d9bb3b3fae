/*
 * The ad's life cycle rests on two flags. loaded is set when the page first reports ready and is
 * cleared by loadAd and by showAd. showing is set once the dialog is up and cleared by the close
 * message. loadAd must come before showAd, which throws otherwise. Listener calls go through
 * ListenerManager, and each call checks the listener for null first. getSubscriber gives callers
 * the same object the constructor registered on EventBus.
 */
package com.dorlebex.sdk.api.ui_views.interstitial;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorlebex.sdk.api.InterstitialController;
import com.dorlebex.sdk.api.general.AdConfig2;
import com.dorlebex.sdk.api.general.OrientationLockDialog;
import com.dorlebex.sdk.api.general.database.DatabaseManager;
import com.dorlebex.sdk.api.general.enums.ContentType;
import com.dorlebex.sdk.api.general.enums.WidgetType;
import com.dorlebex.sdk.api.structure.ContentItem;
import com.dorlebex.sdk.api.ui_views.html_view.HtmlManager;
import com.dorlebex.sdk.api.ui_views.html_view.HtmlView;
import com.dorlebex.sdk.api.ui_views.html_view.HtmlViewListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * An interstitial or rewarded page, shown full screen in an OrientationLockDialog. The load
 * request is the configuration stored under "DorlebexInterstitial" or "DorlebexRewarded"
 * (style_id, html_url). The ad is loaded when the page reports onViewReady (or notifyIsAdReady),
 * and it closes on the close message (AdConfig2, id 10) the HtmlView posts on EventBus.
 */
public class InterstitialAd {
    /**
     * Made once per ad, so listeners set on it stay in place across reloads.
     */
    private final ListenerManager listenerManager = new ListenerManager();
    private Activity activity;
    /**
     * Defaults to INTERSTITIAL. Changing it switches both the configuration name and the widget
     * type used by the next load.
     */
    private InterstitialController.AdType2 adType = InterstitialController.AdType2.INTERSTITIAL;
    /**
     * When true, onReady calls showAd right after onInterstitialLoaded.
     */
    private boolean autoShow;
    private boolean loaded;
    private boolean showing;
    /**
     * The HtmlView from the latest loadAd; showAd needs it to be non-null.
     */
    private HtmlView html;
    private OrientationLockDialog dialog;

    /**
     * Turns page events into listener calls. onViewReady and a positive onNotifyIsAdReady both
     * lead to onReady, which acts only on the first report.
     */
    private final HtmlViewListener htmlListener = new HtmlViewListener() {
        @Override
        public void onViewReady() {
            onReady();
        }

        @Override
        public void onNotifyIsAdReady(boolean isReady, JSONObject data) {
            if (isReady) {
                onReady();
            } else if (!showing && listenerManager.interstitialListener != null) {
                listenerManager.interstitialListener.onInterstitialNoFill();
            }
        }

        @Override
        public void onErrorReceived() {
            if (!showing && listenerManager.interstitialListener != null) {
                listenerManager.interstitialListener.onInterstitialLoadFailed();
            }
        }

        @Override
        public void onRewardedVideoStarted() {
            if (listenerManager.rewardedListener != null) {
                listenerManager.rewardedListener.onRewardedVideoStarted();
            }
        }

        @Override
        public void onRewarded() {
            if (listenerManager.rewardedListener != null) {
                listenerManager.rewardedListener.onRewardEarned();
            }
        }
    };

    public InterstitialAd(Activity activity) {
        this.activity = activity;
        // Registering here makes onHandleEvent receive every AdConfig2 posted on the default bus.
        EventBus.getDefault().register(this);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setAdType(InterstitialController.AdType2 adType) {
        this.adType = adType;
    }

    public InterstitialController.AdType2 getAdType() {
        return adType;
    }

    public ListenerManager getListenerManager() {
        return listenerManager;
    }

    public void setAutoShow(boolean autoShow) {
        this.autoShow = autoShow;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isShowing() {
        return showing;
    }

    /** The object registered on EventBus for the close message. */
    public Object getSubscriber() {
        return this;
    }

    private WidgetType getWidgetType() {
        return adType == InterstitialController.AdType2.REWARDED_VIDEO
                ? WidgetType.WIDGET_TYPE_INTERSTITIAL_REWARDED : WidgetType.WIDGET_TYPE_INTERSTITIAL;
    }

    /** The page's configuration, or null when there is none. */
    public JSONObject getLoadRequest() {
        // getInstance(Context) also creates the database singleton if it does not exist yet.
        return DatabaseManager.getInstance(activity).getProperties(
                adType == InterstitialController.AdType2.REWARDED_VIDEO ? "DorlebexRewarded" : "DorlebexInterstitial");
    }

    /** Without a page to load the listener hears onInterstitialNoFill(). */
    public void loadAd(JSONObject request) {
        loaded = false;
        // optString gives "" for a missing html_url, so a null request and a request without a url
        // both end as no fill.
        String url = request == null ? "" : request.optString("html_url");
        if (url.isEmpty()) {
            if (listenerManager.interstitialListener != null) {
                listenerManager.interstitialListener.onInterstitialNoFill();
            }
            return;
        }
        html = HtmlManager.takeView(activity, adType);
        if (html == null) {
            html = HtmlManager.createViewForType(activity, adType);
        }
        // The page is wrapped as an HTML ContentItem whose data is the url.
        ContentItem page = new ContentItem();
        page.setContentType(ContentType.HTML);
        page.setData(url);
        html.setInFocusActivityContext(activity);
        html.setWidgetType(getWidgetType().getValue());
        html.setStyleID(request.optString("style_id"));
        // The listener is attached before html.loadAd starts loading, so ready and error reports
        // from that load reach it.
        html.setHtmlWebViewListener(htmlListener);
        html.setData(page);
        html.loadAd(url);
    }

    private void onReady() {
        // Repeated ready reports, or one arriving while the ad is on screen, are dropped; e.g.
        // onViewReady followed by notifyIsAdReady(true) gives a single onInterstitialLoaded.
        if (loaded || showing) {
            return;
        }
        loaded = true;
        if (listenerManager.interstitialListener != null) {
            listenerManager.interstitialListener.onInterstitialLoaded();
        }
        if (autoShow) {
            showAd();
        }
    }

    /**
     * Puts the loaded page in a full-screen dialog and tells the page the widget opened.
     *
     * @throws IllegalStateException when no ad is loaded or the activity cannot show the dialog
     */
    public void showAd() {
        if (!loaded || html == null || activity == null) {
            throw new IllegalStateException("The ad is not loaded");
        }
        // Cleared before showing so the same load cannot be shown twice; if the show then fails, a
        // new loadAd is needed.
        loaded = false;
        HtmlManager.takeView(activity, adType);
        FrameLayout frame = new FrameLayout(activity);
        // The HtmlView fills the frame in both directions.
        frame.addView(html, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog = new OrientationLockDialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen, true);
        // The back key does not dismiss the dialog; in this class it is dismissed only on the
        // close message.
        dialog.setCancelable(false);
        dialog.setContentView(frame);
        html.setInFocusActivityContext(activity);
        dialog.openDialog();
        // If openDialog did not bring the dialog up, showing stays false while loaded is already
        // false.
        if (!dialog.isShowing()) {
            throw new IllegalStateException("The activity cannot show the ad");
        }
        showing = true;
        // The page learns that it opened only after the dialog is on screen, and startAd follows.
        html.notifyWidgetOpen(getWidgetType().getValue());
        html.startAd();
        if (listenerManager.interstitialListener != null) {
            listenerManager.interstitialListener.onInterstitialShown();
        }
    }

    /** The HtmlView's close message; only the ad on screen takes it. */
    @Subscribe
    public void onHandleEvent(AdConfig2 message) {
        // Any other message id, or a close while nothing is on screen, is ignored. This also stops
        // a second close from dismissing the dialog twice.
        if (message.getMessageId() != 10 || !showing) {
            return;
        }
        showing = false;
        // dialog is set to null afterwards, so the next show builds a fresh dialog.
        dialog.dismissSafely();
        dialog = null;
        if (listenerManager.interstitialListener != null) {
            listenerManager.interstitialListener.onInterstitialClosed();
        }
    }

    /**
     * A plain holder in which either listener may stay null.
     */
    public static class ListenerManager {
        private BaseInterstitial.InterstitialListener interstitialListener;
        private BaseInterstitial.RewardedListener rewardedListener;

        public void setInterstitialListener(BaseInterstitial.InterstitialListener listener) {
            interstitialListener = listener;
        }

        public void setRewardedListener(BaseInterstitial.RewardedListener listener) {
            rewardedListener = listener;
        }
    }
}
