/*
 * Hosts the banner's web view inside a RelativeLayout, sizing and positioning its container.
 * Construction creates the presenter and builds the web view and container. It then gives the
 * presenter's HtmlViewListener to the web view, and only after that calls presenter.init, so the
 * page cannot report ready before the listener is in place. The public load and show methods
 * delegate to the presenter, which calls back into loadUrl, evaluateJavascript and nativeShow. The
 * web view joins the layout only when a show succeeds. Its size is either a fixed 320 by 50 dp
 * slot or, for smart banners, is derived from screen width and size class.
 */
package com.dorlebex.sdk.api.ui_views.new_dorlebex_banner;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cleversolutions.adapters.dorlebex.AdapterLog;
import com.dorlebex.sdk.api.general.enums.WidgetType;
import com.dorlebex.sdk.api.general.utils.DeviceInfo;
import com.dorlebex.sdk.api.general.utils.ScreenUtils;
import com.dorlebex.sdk.api.ui_views.html_view.HtmlView;
import com.dorlebex.sdk.api.ui_views.dorlebex_banner.DorlebexBannerListener;

import org.greenrobot.eventbus.EventBus;

public class DorlebexBannerView extends RelativeLayout {
    private static final String TAG = DorlebexBannerView.class.getSimpleName();

    /**
     * Created before the web view, because setupWebView needs the presenter's listener.
     */
    private DorlebexBannerPresenter presenter;
    private BannerPosition bannerPosition;
    private Context context;
    private FrameLayout webContainer;
    private HtmlView htmlWebView;
    private boolean released;
    /**
     * Read by updateLayout and by the layout-change listener; setSmartBanner alone does not resize
     * anything.
     */
    private boolean smartBanner;

    public DorlebexBannerView(Context context) {
        super(context);
        initialize(context);
    }

    private void createPresenter() {
        this.presenter = new DorlebexBannerPresenter(this);
    }

    private void initialize(Context context) {
        this.context = context;
        released = false;

        createPresenter();
        setupWebView();

        presenter.init();
    }

    private void setupWebView() {
        htmlWebView = com.dorlebex.sdk.api.ui_views.html_view.HtmlManager.createView(context, true);
        webContainer = new FrameLayout(context);

        htmlWebView.setInFocusActivityContext(context);
        htmlWebView.setAllowJSResize(false);

        // smartBanner is still false at this point, so the container first gets the fixed 320 by
        // 50 dp size.
        updateLayout();

        htmlWebView.setHtmlWebViewListener(presenter.getHtmlListener());

        setTransparentBackground();

        // Only smart banners follow layout changes, since their width tracks the current screen;
        // fixed banners keep their size.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (smartBanner) {
                    updateLayout();
                }
            }
        });
    }

    /**
     * Clears any previous content, then detaches the web view from its old parent, because Android
     * throws when a view that already has a parent is added again. It can therefore be repeated,
     * as onConfigurationChanged does.
     */
    private void attachWebView() {
        removeAllViews();
        addView(webContainer);

        if (htmlWebView.getParent() != null) {
            ViewGroup oldParent = (ViewGroup) htmlWebView.getParent();
            oldParent.removeView(htmlWebView);
        }

        webContainer.addView(htmlWebView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Width is the shorter screen side and height uses a 6.4 to 1 ratio; a 1080 by 2340 screen
     * gives 1080 by 168.
     */
    private Point getBannerDimensions() {
        Point p = DeviceInfo.getScreenSize(context, true);
        int min = Math.min(p.x, p.y);
        int height = (int) (min / 6.4f);
        return new Point(min, height);
    }

    private Point getRealBannerDimensions() {
        int width = (int) ScreenUtils.convertDpToPixels(320);
        int height = (int) ScreenUtils.convertDpToPixels(50);
        return new Point(width, height);
    }


    private Point getSmartBannerDimensions() {
        Point screenDimensions = DeviceInfo.getScreenSize(context, true);
        int width = screenDimensions.x;
        // This ratio-based height is always replaced below, because the three dp ranges cover
        // every width.
        int height = (int) (width / 6.4f);

        int dp = ScreenUtils.getScreenWidthDp(getContext());
        // Heights here are in dp: up to 400 dp wide gives 32, up to 720 gives 50, and anything
        // wider gives 90.
        if (dp <= 400) {
            height = 32;
        }
        if (dp > 400 && dp <= 720) {
            height = 50;
        }
        if (dp > 720) {
            height = 90;
        }

        double screenInches = ScreenUtils.getScreenSizeInches(getContext());
        // The cast requires the view's context to be an Activity; any other Context throws
        // ClassCastException.
        int orientation = ScreenUtils.getOrientation((Activity) getContext());

        // Tablets of 7 inches and up get at least 90 dp in portrait. In landscape they get at
        // least 50 dp below 10 inches and 90 dp from 10 inches. Phones get at least 50 dp in
        // portrait and 32 dp in landscape. Example: a phone 360 dp wide in portrait starts at 32
        // and is raised to 50.
        if (ScreenUtils.isTablet(getContext())) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (screenInches < 7) {
                    // below 7 inches the size-class height is kept
                } else if (screenInches >= 7 && screenInches < 10) {
                    height = Math.max(90, height);
                } else if (screenInches >= 10) {
                    height = Math.max(90, height);
                }
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (screenInches < 7) {
                    // below 7 inches the size-class height is kept
                } else if (screenInches >= 7 && screenInches < 10) {
                    height = Math.max(50, height);
                } else if (screenInches >= 10) {
                    height = Math.max(90, height);
                }
            }
        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                height = Math.max(50, height);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                height = Math.max(32, height);
            }
        }

        // Only the height is converted from dp; the width is already in pixels from the screen
        // size.
        float finalHeight = ScreenUtils.convertDpToPixels(height);
        return new Point(width, (int) finalHeight);
    }

    private void setTransparentBackground() {
        htmlWebView.setBackgroundColor(Color.TRANSPARENT);
    }

    private void updateLayout() {
        Point size;
        if (smartBanner) {
            size = getSmartBannerDimensions();
        } else {
            size = getRealBannerDimensions();
        }

        int width = size.x;
        int height = size.y;

        LayoutParams layoutParams;
        // Existing params are reused, so old position rules are cleared first with a 0 subject.
        // Otherwise, moving from TOP to BOTTOM would leave both alignments set.
        if (webContainer.getLayoutParams() != null) {
            layoutParams = (LayoutParams) webContainer.getLayoutParams();
            layoutParams.addRule(ALIGN_PARENT_TOP, 0);
            layoutParams.addRule(ALIGN_PARENT_BOTTOM, 0);
            layoutParams.addRule(CENTER_VERTICAL, 0);
            layoutParams.addRule(ALIGN_PARENT_LEFT, 0);
            layoutParams.addRule(ALIGN_PARENT_RIGHT, 0);
            layoutParams.width = width;
            layoutParams.height = height;
        } else {
            layoutParams = new LayoutParams(width, height);
        }

        // Horizontal centring applies to every position. A null position leaves only this rule, so
        // the banner sits at the top centre.
        layoutParams.addRule(CENTER_HORIZONTAL);

        if (bannerPosition != null) {
            switch (bannerPosition) {
                case TOP:
                case TOP_CENTER:
                    layoutParams.addRule(ALIGN_PARENT_TOP);
                    break;
                case BOTTOM:
                case BOTTOM_CENTER:
                    layoutParams.addRule(ALIGN_PARENT_BOTTOM);
                    break;
                case CENTER:
                    layoutParams.addRule(CENTER_VERTICAL);
                    break;
                case TOP_LEFT:
                    layoutParams.addRule(ALIGN_PARENT_TOP);
                    layoutParams.addRule(ALIGN_PARENT_LEFT);
                    break;
                case TOP_RIGHT:
                    layoutParams.addRule(ALIGN_PARENT_TOP);
                    layoutParams.addRule(ALIGN_PARENT_RIGHT);
                    break;
                case BOTTOM_LEFT:
                    layoutParams.addRule(ALIGN_PARENT_BOTTOM);
                    layoutParams.addRule(ALIGN_PARENT_LEFT);
                    break;
                case BOTTOM_RIGHT:
                    layoutParams.addRule(ALIGN_PARENT_BOTTOM);
                    layoutParams.addRule(ALIGN_PARENT_RIGHT);
                    break;
                default:
                    break;
            }
        }
        webContainer.setLayoutParams(layoutParams);
    }

    /**
     * An empty url is only logged: nothing is loaded and no listener is notified.
     */
    public void loadUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            AdapterLog.error("DorlebexBanner | Dorlebex banner requested to load empty url.");
        } else {
            htmlWebView.setWidgetType(WidgetType.WIDGET_TYPE_BANNER.getValue());
            htmlWebView.loadAd(url);
        }
    }

    public void evaluateJavascript(String js, HtmlView.UrlResponseListener listener) {
        htmlWebView.callJavascript(js, listener);
    }

    public synchronized void destroyWebView() {
        // A presenter still waiting for the SDK init event leaves the bus with its view
        if (EventBus.getDefault().isRegistered(presenter)) {
            EventBus.getDefault().unregister(presenter);
        }
        htmlWebView.destroyWebView();
    }

    protected void hide() {
        AdapterLog.debug("DorlebexBannerPresenter | hideInternal() 0");
    }

    public synchronized boolean isShowing() {
        return presenter.isShowing();
    }

    public synchronized void load() {
        presenter.load(htmlWebView);
    }

    /**
     * Called by the presenter after a successful show. Apart from onConfigurationChanged, this is
     * the only place where the web view is added to the layout.
     */
    protected void nativeShow() {
        AdapterLog.debug("DorlebexBannerPresenter | nativeShow() 0");
        attachWebView();
    }

    public void release() {
        released = true;
    }

    public synchronized void show() {
        presenter.show(htmlWebView);
    }

    /**
     * Re-attaches the web view when the configuration changes while the banner is showing
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (isShowing()) {
            attachWebView();
        }
    }

    public void setActivity(Activity activity) {
        // Replaces the context that setupWebView first gave the web view, which was the
        // constructor's context.
        if (htmlWebView != null) {
            htmlWebView.setInFocusActivityContext(activity);
        }
    }

    public synchronized void setBannerPosition(BannerPosition bannerPosition) {
        this.bannerPosition = bannerPosition;
        // Recomputes size and rules at once, which also applies a smart-banner flag set earlier.
        updateLayout();
    }

    public synchronized void setDorlebexBannerListener(DorlebexBannerListener bannerListener) {
        presenter.setBannerListener(bannerListener);
    }

    public synchronized void setSmartBanner(boolean smartBanner) {
        // Takes effect on the next updateLayout, triggered by a layout change or by
        // setBannerPosition.
        this.smartBanner = smartBanner;
    }
}
