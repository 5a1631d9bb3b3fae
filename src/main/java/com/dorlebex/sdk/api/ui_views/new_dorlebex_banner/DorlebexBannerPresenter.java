/*
 * Drives one web-view banner through load and show, keeping a State and reporting results to a
 * DorlebexBannerListener. Once the SDK is initialised, init reads the banner properties. If the
 * SDK is not ready yet, init first waits for its init event on EventBus. It then points the view
 * at the configured HTML url and polls the page with check() until it answers. A load call is
 * parked as a PendingLoad and runs internalLoad only when the page's alive answer and the
 * view-ready callback have both arrived. When the page confirms a show, the view attaches the web
 * view.
 */
package com.dorlebex.sdk.api.ui_views.new_dorlebex_banner;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.cleversolutions.adapters.dorlebex.AdapterLog;
import com.dorlebex.sdk.api.DorlebexSDK;
import com.dorlebex.sdk.api.general.EventMessage;
import com.dorlebex.sdk.api.general.database.DatabaseManager;
import com.dorlebex.sdk.api.general.enums.WidgetType;
import com.dorlebex.sdk.api.ui_views.html_view.HtmlView;
import com.dorlebex.sdk.api.ui_views.html_view.HtmlViewListener;
import com.dorlebex.sdk.api.ui_views.dorlebex_banner.DorlebexBannerListener;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class DorlebexBannerPresenter {

    /**
     * The owning view, and the target of loadUrl, evaluateJavascript, nativeShow and hide.
     */
    private DorlebexBannerView bannerView;
    /**
     * Created lazily by getHtmlListener and reused after that, so the readiness flag it sets
     * belongs to this presenter.
     */
    private HtmlViewListener htmlListener;
    private DorlebexBannerListener bannerListener;
    private Context context;

    private String styleId;
    private String htmlUrl;

    /**
     * The most recent load request waiting for readiness. A newer load call replaces it, and it is
     * set to null after it fires or fails, so each request runs at most once.
     */
    private PendingLoad pendingLoad;

    /**
     * Both readiness flags start false and are only ever set to true in this class. Once both are
     * true, each later load runs immediately.
     */
    private boolean viewReady;
    private boolean callbackReceived;
    /**
     * Number of check() calls made by scheduleCallbackCheck; polling stops when it reaches 5.
     */
    private int checkAttempts;

    protected Lock lock = new ReentrantLock();
    /**
     * Starts as CLOSED, which lets load proceed. load and show test this value to reject calls
     * made at the wrong time.
     */
    private State state = State.CLOSED;

    /**
     * Filled by validateAndLoadAssets and passed unchanged to HtmlView.loadBanner. It stays null
     * if the lookup returned nothing.
     */
    private JSONObject bannerProperties;

    /**
     * The view must be non-null; its context is read once here, and the focus listener only logs.
     */
    public DorlebexBannerPresenter(DorlebexBannerView bannerView) {
        this.bannerView = bannerView;
        this.bannerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                AdapterLog.debug("TAG", "********************************");
            }
        });
        context = bannerView.getContext();
        viewReady = false;
        callbackReceived = false;

        checkAttempts = 0;
    }

    public void setBannerListener(DorlebexBannerListener bannerListener) {
        this.bannerListener = bannerListener;
    }

    /**
     * Transitions made in this class: CLOSED to LOADING in internalLoad, then LOADED or ERROR.
     * LOADED goes to SHOWING on a successful show, and SHOWING back to CLOSED in onClose. ERROR
     * can also come from config, show or JS error callbacks.
     */
    public enum State {
        LOADING,
        LOADED,
        SHOWING,
        CLOSED,
        ERROR,
        HIDDEN
    }

    /**
     * Deferred load request: onReady starts the real load and onFailed reports a configuration
     * failure to the listener.
     */
    private interface PendingLoad {
        void onReady();
        void onFailed();
    }

    private interface ParseCallback {
        void onSuccess();
        void onError();
    }

    /**
     * Runs the parked load only when the page has answered check() and the view has reported
     * ready. The field is set to null after onReady, so a later signal cannot start the same load
     * twice. With nothing parked it does nothing, and the flags stay set for the next load.
     */
    private void checkConditionsForReady() {
        AdapterLog.debug("DorlebexBannerPresenter | checkConditionsForBannerReady..");
        if (callbackReceived && viewReady) {
            AdapterLog.debug("DorlebexBannerPresenter | checkConditionsForBannerReady 1");
            if (this.pendingLoad != null) {
                AdapterLog.debug("DorlebexBannerPresenter | checkConditionsForBannerReady 2");
                pendingLoad.onReady();
                this.pendingLoad = null;
            }
        }
    }

    /**
     * Sets LOADING before the asynchronous call, so repeated load and show calls are turned away
     * until a callback settles the state. The three outcomes are: LOADED with onBannerReady, ERROR
     * with onBannerError, or ERROR with onBannerNoOffers when onFinished fires.
     */
    private void internalLoad(final HtmlView html) {
        this.state = State.LOADING;

        AdapterLog.debug("DorlebexBannerPresenter", "internalLoad() | calling html.loadBanner, mProperties = " + bannerProperties);
        html.loadBanner(bannerProperties, new HtmlView.BannerLoadListener() {
            @Override
            public void onLoadSuccess() {
                AdapterLog.debug("DorlebexBannerPresenter", "internalLoad() | onSuccess()");
                state = State.LOADED;
                if (bannerListener != null) {
                    bannerListener.onBannerReady();
                }
            }

            @Override
            public void onLoadError(String errMsg) {
                AdapterLog.error("DorlebexBannerPresenter", "internalLoad() | error: = " + errMsg);
                state = State.ERROR;
                if (bannerListener != null) {
                    bannerListener.onBannerError(errMsg);
                }
            }

            @Override
            public void onFinished() {
                AdapterLog.error("DorlebexBannerPresenter", "internalLoad() | error: = onNoOffers");
                state = State.ERROR;
                if (bannerListener != null) {
                    bannerListener.onBannerNoOffers();
                }
            }
        });
    }

    /**
     * Properties come from DatabaseManager under the key "DorlebexBannerPresenter". A null result
     * counts as a failure and a non-null result as a success; no other check is made here.
     */
    private void validateAndLoadAssets(final ParseCallback callback) {
        AdapterLog.debug("DorlebexBannerPresenter", "validateAndLoadAssets() | start");

        bannerProperties = DatabaseManager.getInstance().getProperties("DorlebexBannerPresenter");

        if (bannerProperties != null) {
            if (callback != null) {
                AdapterLog.debug("DorlebexBannerPresenter", "validateAndLoadAssets() | parse success");
                callback.onSuccess();
            }
        } else {
            AdapterLog.debug("DorlebexBannerPresenter", "validateAndLoadAssets() | parse failed");
            if (callback != null) {
                callback.onError();
            }
        }
    }

    /**
     * optString gives an empty string for a missing key, so a config without html_url reaches
     * loadFromConfig as an empty url.
     */
    private void parseStyleConfig() {
        JSONObject config = bannerProperties;
        if (config != null) {
            styleId = config.optString("style_id");
            htmlUrl = config.optString("html_url");
        }
    }

    /**
     * On success, the polling timer is started before the url is loaded, so the first check() call
     * comes about 2000 ms after the page load was requested. On failure, any parked load is failed
     * and cleared.
     */
    private void loadFromConfig() {
        validateAndLoadAssets(new ParseCallback() {

            @Override
            public void onSuccess() {
                parseStyleConfig();

                // An empty or missing url stops setup in ERROR, without starting the polling or
                // loading the page.
                if (TextUtils.isEmpty(htmlUrl)) {
                    AdapterLog.error("DorlebexBanner | Dorlebex cannot load banner content. Configuration url is empty.");
                    state = State.ERROR;
                    return;
                }

                scheduleCallbackCheck();
                loadHtmlUrl();
            }

            @Override
            public void onError() {
                AdapterLog.error("DorlebexBanner | Dorlebex cannot load banner content. Style parsing failed.");
                state = State.ERROR;
                if (pendingLoad != null) {
                    pendingLoad.onFailed();
                    pendingLoad = null;
                }
            }

            private void loadHtmlUrl() {
                String url = htmlUrl;
                AdapterLog.debug("DorlebexBannerPresenter", "view.load(" + url + ")");
                bannerView.loadUrl(url);
            }
        });
    }

    /**
     * Each run posts one more delayed run. With no answer, check() is called five times, at about
     * 2, 4, 6, 8 and 10 s; a sixth run at 12 s stops because checkAttempts is 5. The reply arrives
     * asynchronously, after the next run is already queued, and that next run then sees
     * callbackReceived and stops. new Handler() binds to the calling thread's Looper.
     */
    private void scheduleCallbackCheck() {
        Handler handler = new Handler();
        final Runnable check = new Runnable() {
            @Override
            public void run() {
                if (!callbackReceived &&
                        checkAttempts < 5) {
                    AdapterLog.debug("DorlebexBannerPresenter | calling check, try no. " + checkAttempts);
                    bannerView.evaluateJavascript("check()", new HtmlView.UrlResponseListener() {
                        @Override
                        public void onResponse(String value) {
                            // Any non-empty reply counts as the alive signal; its content is not
                            // inspected.
                            if (!TextUtils.isEmpty(value)) {
                                AdapterLog.debug("DorlebexBannerPresenter | mDidGetCallbackAliveSignal = true");
                                callbackReceived = true;
                                checkConditionsForReady();
                            }
                        }
                    });
                    checkAttempts++;
                    scheduleCallbackCheck();
                }
            }
        };
        handler.postDelayed(check, 2000);
    }

    /**
     * Calls are turned away before SDK init and while SHOWING or LOADING. In LOADED, the call only
     * repeats onBannerReady. From CLOSED, ERROR or HIDDEN, the request is parked and tried at
     * once.
     */
    public void load(final HtmlView html) {
        AdapterLog.debug("DorlebexBannerPresenter | Load 3");

        if (!DorlebexSDK.isInitialised()) {
            AdapterLog.debug("DorlebexBanner | Dorlebex banner not loaded, please call method only after sdk init.");
            return;
        }

        AdapterLog.debug("DorlebexBannerPresenter | Load 4");

        if (this.state == State.SHOWING) {
            AdapterLog.debug("DorlebexBanner | Dorlebex banner is showing, please close banner before loading another one.");
            return;
        }

        AdapterLog.debug("DorlebexBannerPresenter | Load 5");

        if (this.state == State.LOADING) {
            AdapterLog.debug("DorlebexBanner | Dorlebex banner already loading, please wait.");
            return;
        }

        AdapterLog.debug("DorlebexBannerPresenter | Load 6");

        if (this.state == State.LOADED) {
            AdapterLog.debug("DorlebexBanner | Dorlebex banner already loaded, no need to load again.");
            if (this.bannerListener != null) {
                this.bannerListener.onBannerReady();
            }
            return;
        }

        AdapterLog.debug("DorlebexBannerPresenter | Load 0");

        // The pending load runs once both readiness signals have arrived, right away if they have.
        this.pendingLoad = new PendingLoad() {
            @Override
            public void onReady() {
                AdapterLog.debug("DorlebexBannerPresenter | Load 1");
                internalLoad(html);
            }

            @Override
            public void onFailed() {
                AdapterLog.debug("DorlebexBannerPresenter | Load 2");
                if (bannerListener != null) {
                    bannerListener.onBannerError("DorlebexBanner | Dorlebex cannot load banner content. Style parsing failed.");
                }
            }
        };

        AdapterLog.debug("DorlebexBannerPresenter | Load 7");
        checkConditionsForReady();
    }

    /**
     * The view passes this same instance to its web view during setup. onViewReady supplies the
     * second readiness signal. onClose returns the state to CLOSED, so the banner can be loaded
     * again.
     */
    public HtmlViewListener getHtmlListener() {
        if (htmlListener == null) {
            htmlListener = new HtmlViewListener() {
                @Override
                public void onClose() {
                    super.onClose();
                    state = State.CLOSED;
                    bannerView.hide();
                    if (bannerListener != null) {
                        bannerListener.onBannerClose();
                    }
                }

                @Override
                public void onErrorReceived() {
                    super.onErrorReceived();
                    // A JS error puts the banner in ERROR, which show refuses but load accepts.
                    state = State.ERROR;
                    if (bannerListener != null) {
                        bannerListener.onBannerError("Unknown JS Error.");
                    }
                    AdapterLog.debug("DorlebexBanner | IOnHtmlWebViewInterface | onErrorReceived()");
                }

                @Override
                public void onHtmlFinishedLoading() {
                    super.onHtmlFinishedLoading();
                    AdapterLog.debug("DorlebexBanner | IOnHtmlWebViewInterface | onHtmlFinishedLoading()");
                }

                @Override
                public void onViewReady() {
                    super.onViewReady();
                    AdapterLog.debug("DorlebexBanner | IOnHtmlWebViewInterface | onViewReady()");
                    viewReady = true;
                    checkConditionsForReady();
                }
            };
        }
        return htmlListener;
    }

    /**
     * Only LOADED and HIDDEN get past these guards. A failure inside showBanner sets ERROR and
     * reports it to bannerListener.
     */
    public void show(final HtmlView html) {
        AdapterLog.debug("DorlebexBannerPresenter | Show 0");

        if (!DorlebexSDK.isInitialised()) {
            AdapterLog.debug("DorlebexBanner | Dorlebex banner not loaded, please call method only after sdk init.");
            return;
        }

        AdapterLog.debug("DorlebexBannerPresenter | Show 1");
        if (state == State.ERROR) {
            AdapterLog.debug("Cannot show banner, banner is in ERROR state.");
            return;
        }

        AdapterLog.debug("DorlebexBannerPresenter | Show 2");
        if (state == State.CLOSED) {
            AdapterLog.debug("DorlebexBanner | Dorlebex banner not loaded, please load before showing.");
            return;
        }

        AdapterLog.debug("DorlebexBannerPresenter | Show 3");
        if (state == State.LOADING) {
            AdapterLog.debug("DorlebexBanner | Dorlebex banner is still loading, please wait for load to finish.");
            return;
        }

        AdapterLog.debug("DorlebexBannerPresenter | Show 4");
        if (state == State.SHOWING) {
            AdapterLog.debug("DorlebexBanner | Dorlebex banner is showing, please close banner before loading another one.");
            return;
        }

        AdapterLog.debug("DorlebexBannerPresenter | Show 5");

        // onShowSuccess sets SHOWING before nativeShow attaches the web view, so isShowing is
        // already true while the view is being added.
        final HtmlView.BannerShowListener listener = new HtmlView.BannerShowListener() {
            @Override
            public void onShowSuccess() {
                AdapterLog.debug("DorlebexBannerPresenter | Show onSuccess()");
                html.notifyWidgetOpen(WidgetType.WIDGET_TYPE_BANNER.getValue());
                state = State.SHOWING;
                bannerView.nativeShow();
            }

            @Override
            public void onShowError(String errMsg) {
                AdapterLog.error("DorlebexBannerPresenter | Show onError: " + errMsg);
                state = State.ERROR;
                if (bannerListener != null) {
                    bannerListener.onBannerError(errMsg);
                }
            }
        };
        html.showBanner(listener);
    }

    /**
     * Resets state to CLOSED. If the SDK is ready, it reads the config and starts the page load;
     * otherwise it registers on EventBus, and isRegistered keeps repeated calls from registering
     * twice.
     */
    public void init() {
        state = State.CLOSED;
        AdapterLog.debug("DorlebexBannerPresenter | banner init()");
        if (!DorlebexSDK.isInitialised()) {
            AdapterLog.debug("DorlebexBannerPresenter | sdk not init yet, registering event.");
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } else {
            loadFromConfig();
        }
    }

    public boolean isShowing() {
        return state == State.SHOWING;
    }


    @Subscribe
    public void onHandleEvent(EventMessage event) {
        // message id 1 is the SDK init event
        if (event.getMessageId() == 1) {
            // Unregistering before init keeps a second init event from running setup again. If the
            // SDK still reports uninitialised, init simply registers again.
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            AdapterLog.debug("DorlebexBanner | Dorlebex wasn't init when presenter was built. calling init() from eventbus after sdk init");
            init();
        }
    }
}
