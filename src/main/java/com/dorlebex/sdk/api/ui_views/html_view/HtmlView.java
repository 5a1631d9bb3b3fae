/*
 * Hosts a WebView filling a RelativeLayout, plus a centred loading spinner drawn above it, and
 * links the page's JavaScript to native code in both directions. Native-to-page calls are built as
 * "javascript:" strings and run by invokeJs on the main looper, while page-to-native calls arrive
 * on the @JavascriptInterface methods of this same object. Page lifecycle and many bridge
 * callbacks become integer-coded Messages on handler, and handleViewMessage turns them into
 * HtmlViewListener callbacks on the main thread. Requests that wait for a JS answer (banner
 * load/show, advertiser id, URL response) keep one listener per kind in a field, so a new request
 * replaces the older pending listener. Link clicks go through handleUrlOverride and
 * handleOpenLink, which either open a promoted app through ClickHandler or open the link after a
 * parental lock check.
 */
package com.dorlebex.sdk.api.ui_views.html_view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.dorlebex.sdk.api.DorlebexSDK;
import com.dorlebex.sdk.api.general.AdConfig2;
import com.dorlebex.sdk.api.general.utils.ClickSource;
import com.dorlebex.sdk.api.general.utils.DeviceInfo;
import com.dorlebex.sdk.api.server_connect.AdUrlTracker;

import java.lang.ref.SoftReference;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HtmlView extends RelativeLayout implements JavascriptBridge {

	/**
	 * Fired at most once, on the first finished page; handleViewMessage clears the field after
	 * calling it.
	 */
	public interface SdkInitListener {
		void onInit();
	}

	/**
	 * On failure onLoadError is followed by onFinished in the same main-thread task; on success
	 * only onLoadSuccess is called.
	 */
	public interface BannerLoadListener {
		void onLoadSuccess();
		void onLoadError(String msg);
		void onFinished();
	}

	public interface BannerShowListener {
		void onShowSuccess();
		void onShowError(String msg);
	}

	public interface AdvertiserIdListener {
		void onGetAdvertiserId(String id);
	}

	public interface UrlResponseListener {
		void onResponse(String response);
	}

	/**
	 * Constant order is part of the bridge contract: onAdStateChanged maps the integer from JS
	 * through values()[state], so 0 is AD_PLAYING and 1 is AD_STOPED.
	 */
	public enum AdState {
		AD_PLAYING,
		AD_STOPED
	}

	protected static final String TAG = HtmlView.class.getSimpleName();
	/**
	 * Used as a key for the parameter store and event logging, and compared with the interstitial
	 * type values when the page asks to close.
	 */
	protected String widgetType = "";
	/**
	 * Set by setData and loadAd; reloadAd reloads it, and the parameter store uses it as part of
	 * its key.
	 */
	protected String url;
	/**
	 * Main-looper handler whose messages are dispatched by what-code to handleViewMessage;
	 * mainHandler beside it only runs posted Runnables.
	 */
	protected Handler handler;
	protected Handler mainHandler = new Handler(Looper.getMainLooper());
	protected HtmlViewListener htmlListener;
	protected com.dorlebex.sdk.api.structure.ContentItem widgetData;
	protected String styleId;
	/**
	 * Gate for openPromotedItem: it is cleared when a promoted click starts and set again only by
	 * ClickHandler's completion callback, so further simulateClick calls are dropped in between.
	 */
	protected boolean allowClick = true;
	/**
	 * Set only by setInFocusActivityContext and null until then, which is why most users check it
	 * before calling get().
	 */
	protected SoftReference<Context> activityRef;
	protected com.dorlebex.sdk.api.ui_views.loading_progress_view.LoadingProgressView loadingView;
	private int savedOrientation;
	protected com.dorlebex.sdk.api.ui_views.one_item_view.ViewPagerItemClickListener itemClickListener;
	public HtmlWebView webView;
	/**
	 * Last URL accepted by shouldOverrideUrlLoading; loadAd resets it to empty when it loads a new
	 * source.
	 */
	private String lastUrl = "";
	/**
	 * Overwritten whenever setData passes non-null external properties, and a missing showClose
	 * key then gives false, not this initial true.
	 */
	protected boolean showClose = true;
	protected SdkInitListener sdkInitListener;
	/**
	 * The load, show, advertiser id and URL listeners each hold only the latest caller; a second
	 * request before JS answers replaces the first listener.
	 */
	private BannerLoadListener loadListener;
	private BannerShowListener showListener;
	private AdvertiserIdListener advertiserIdListener;
	private UrlResponseListener urlListener;
	protected AdState adState = AdState.AD_STOPED;
	/**
	 * When true, onPageFinished asks the page to report its body size back through resize.
	 */
	private boolean allowJSResize = false;
	/**
	 * Set from JS through setBlockClick and reset by loadAd; while true, navigations are cancelled
	 * and forwardToGooglePlay does nothing.
	 */
	private boolean blockClick = false;


	public HtmlView(Context context, boolean clearWebCache) {
		super(context);
		// Order matters: handler must exist before the WebViewClient can send page events, and the
		// loading view is added after the WebView so the RelativeLayout draws it on top.
		init(clearWebCache);
	}

	private void init(boolean clearWebCache) {
		createHandler();
		setupWebView(clearWebCache);
		createLoadingView();
	}

	/**
	 * Called from the bridge thread; listener callbacks are posted to the main thread. If JS
	 * answers without a prior loadBanner, the listener is null and the call is only logged.
	 */
	private void notifyBannerLoad(final boolean result, final String msg) {
		if (loadListener == null) {
			com.cleversolutions.adapters.dorlebex.DorlebexLogger.logError("JS called banner load on Java but the load listener was empty.");
		} else {
			Log.d("kidozbanner", "onJSBannerLoad called from JS. success = " + result);
			if (result) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						loadListener.onLoadSuccess();
					}
				});
			} else {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						loadListener.onLoadError(msg);
						loadListener.onFinished();
					}
				});
			}
		}
	}

	private void setupWebView(boolean clearCache) {
		webView = new HtmlWebView(getContext());
		if (clearCache) {
			// webView is already assigned at this point, so clearWebCache really clears the new
			// view's cache and history.
			clearWebCache();
		}
		// Visibility changes of the WebView are passed to the page as calls to its focus() or
		// blur() functions.
		webView.setWebViewVisibilityListener(new com.dorlebex.sdk.api.players.web_player.WebViewVisibilityListener() {
			@Override
			public void onVisibilityChanged(boolean isVisible) {
				if (isVisible)
					invokeJs("javascript:focus()");
				else
					invokeJs("javascript:blur()");
			}
		});
		// Attached before any page is loaded so the interface is present from the first document.
		addJsInterface();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Code 0 is the finished-loading message; routing it through handler keeps it in
				// order with the other view messages.
				handler.sendEmptyMessage(0);
				if (allowJSResize) {
					com.cleversolutions.adapters.dorlebex.DorlebexLogger.logDebug("DorlebexBannerPresenter | onPageFinished | calling js.resize");
					// The page answers by calling resize on the bridge with its body width and
					// height, which resize converts through dpToPx before applying.
					webView.loadUrl("javascript:DorlebexAndroid.resize(document.body.getBoundingClientRect().width, document.body.getBoundingClientRect().height)");
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Code 1 is the started-loading message handled by handleViewMessage.
				handler.sendEmptyMessage(1);
			}

			@Override
			public void onReceivedError(WebView view, final int errorCode, String description,
										final String failingUrl) {
				com.cleversolutions.adapters.dorlebex.DorlebexLogger
						.logDebug("DorlebexBannerPresenter | onReceivedError: " + errorCode + ", description: "
								+ description);
				// Item and advertiser ids are attached only after setData has supplied widgetData;
				// the detail text joins code and description, so code -2 with description "x"
				// gives "-2: x".
				com.dorlebex.events.EventParams advertiserData = new com.dorlebex.events.EventParams();
				if (widgetData != null) {
					advertiserData.put("ItemID", widgetData.getId());
					advertiserData.put("AdvertiserID", widgetData.getAdvertiserId());
				}
				com.dorlebex.events.EventManager.getInstance(getContext()).logEvent(getContext(), widgetType, styleId,
						com.dorlebex.events.EventManager.EVENT_TYPE_ERROR, advertiserData, "WebView Error",
						String.valueOf(errorCode).concat(": ").concat(description), failingUrl);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// Any subresource requested over plain http gets an empty response with null mime
				// type, encoding and data, so it never loads; other URLs load normally.
				if (url.startsWith("http://")) {
					return new WebResourceResponse(null, null, null);
				}
				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true cancels the navigation; blocked clicks and plain-http links are
				// cancelled before lastUrl is recorded.
				if (blockClick)
					return true;
				if (url.startsWith("http://")) {
					return true;
				}
				lastUrl = url;
				com.cleversolutions.adapters.dorlebex.DorlebexLogger.logDebug("DorlebexBannerPresenter | shouldOverrideUrlLoading | url: " + url);
				// Only for this one content type does the WebView keep its default navigation
				// decision.
				if (widgetData != null && widgetData.getContentType() != null
						&& widgetData.getContentType() == com.dorlebex.sdk.api.general.enums.ContentType.ROVIO_ITEM) {
					return super.shouldOverrideUrlLoading(view, url);
				}
				// Everything else is consumed here and opened natively.
				return handleUrlOverride(view, url);
			}
		});
		webView.setWebChromeClient(new com.dorlebex.sdk.api.ui_views.web_view_clients.HtmlWebChromeClient());

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		addView(webView, lp);
	}

	/**
	 * Unlike notifyBannerLoad, an error here calls no finished callback.
	 */
	private void notifyBannerShow(final boolean result, final String msg) {
		if (showListener == null) {
			com.cleversolutions.adapters.dorlebex.DorlebexLogger.logError("JS called banner show on Java but the load listener was empty.");
		} else {
			if (result) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						showListener.onShowSuccess();
					}
				});
			} else {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						showListener.onShowError(msg);
					}
				});
			}
		}
	}

	/**
	 * Calls the named page function with the lock state as a quoted string, so name "cb" with the
	 * lock on runs javascript:cb('true'); a null name sends nothing.
	 */
	private void replyParentalLockState(final String funcName) {
		if (funcName != null) {
			final boolean isLock = com.dorlebex.sdk.api.dialogs.ParentalLockDialog.isParentalLockActive(getContext());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					invokeJs("javascript:" + funcName + "('" + isLock + "');");
				}
			});
		}
	}

	private void createHandler() {
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				handleViewMessage(msg);
			}
		};
	}

	/**
	 * The spinner is square, 35% of the shorter display side: a 1080x1920 display gives min 1080,
	 * so 378 px; onSizeChanged later recomputes it from this view's own size.
	 */
	private void createLoadingView() {
		loadingView = new com.dorlebex.sdk.api.ui_views.loading_progress_view.LoadingProgressView(getContext());
		Point size = com.dorlebex.sdk.api.general.utils.DeviceInfo.getDisplaySize(getContext());
		int smallSize = Math.min(size.x, size.y);
		int loadingViewSize = (int) (smallSize * 0.35f);
		LayoutParams params = new RelativeLayout.LayoutParams(loadingViewSize, loadingViewSize);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(loadingView, params);
	}

	private void notifyDone() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (htmlListener != null) {
					htmlListener.onDone();
				}
			}
		});
	}

	/**
	 * Only a non-null JSON object under webview_properties reaches applySettings; a null or
	 * non-object value is skipped, while showClose is always rewritten when properties is
	 * non-null.
	 */
	private void setAndApplyExternalProperties(JSONObject properties) {
		if (properties != null) {
			if (properties.has("webview_properties")
					&& !properties.isNull("webview_properties")) {
				final JSONObject webViewProperties = properties
						.optJSONObject("webview_properties");
				if (webViewProperties != null) {
					if (webView != null) {
						webView.applySettings(webViewProperties);
					}
				}
			}
			showClose = properties.optBoolean("showClose", false);
		}
	}

	protected void addJsInterface() {
		webView.addJavascriptInterface(this, "DorlebexAndroid");
	}

	/**
	 * Does nothing until an Activity has been registered; the actual change runs on the main
	 * thread.
	 */
	protected void setOrientation(final int deviceOrientation) {
		if (activityRef != null && activityRef.get() != null
				&& activityRef.get() instanceof Activity) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					int requestedOrientation = deviceOrientation;
					// A requested value of 0 is replaced by sensor landscape; any other value goes
					// to setRequestedOrientation as given.
					if (requestedOrientation == 0) {
						requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
					}
					((Activity) activityRef.get()).setRequestedOrientation(requestedOrientation);
				}
			});
		}
	}

	/**
	 * What-codes: 0 page finished, 1 page started, 2 view ready, 3 close, 4 error, 5 VAST ready, 6
	 * rewarded, 7 rewarded video started, 8 ad state, 9 ad ready, 10 second view-ready; any other
	 * code is ignored.
	 */
	protected void handleViewMessage(Message msg) {
		switch (msg.what) {
			case 0:
				if (htmlListener != null) {
					htmlListener.onHtmlFinishedLoading();
				}
				if (sdkInitListener != null) {
					sdkInitListener.onInit();
					// Cleared so later page loads in the same view do not report init again.
					sdkInitListener = null;
				}
				break;

			case 1:
				if (htmlListener != null) {
					htmlListener.onHtmlStartLoading();
				}
				break;

			case 2:
				if (htmlListener != null) {
					htmlListener.onViewReady();
				}
				break;
			// On close, the listener is told first, then for the two interstitial widget types a
			// config object is posted to the default EventBus, and finally the WebView cache and
			// history are cleared.
			case 3:
				if (htmlListener != null) {
					htmlListener.onClose();
				}
				Object configMsgObj = null;
				if (widgetType != null && widgetType
						.equals(com.dorlebex.sdk.api.general.enums.WidgetType.WIDGET_TYPE_INTERSTITIAL_REWARDED
								.getValue())) {
					configMsgObj = new AdConfig2(10,
							com.dorlebex.sdk.api.general.enums.WidgetType.WIDGET_TYPE_INTERSTITIAL_REWARDED);
				} else if (widgetType != null&& widgetType.equals(
						com.dorlebex.sdk.api.general.enums.WidgetType.WIDGET_TYPE_INTERSTITIAL.getValue())) {
					configMsgObj = new AdConfig2(10,
							com.dorlebex.sdk.api.general.enums.WidgetType.WIDGET_TYPE_INTERSTITIAL);
				}
				if (configMsgObj != null)
					EventBus.getDefault().post(configMsgObj);

				clearWebCache();
				break;
			case 4:
				if (htmlListener != null) {
					htmlListener.onErrorReceived();
				}
				break;
			case 5:
				if (htmlListener != null) {
					JSONObject jsonObjectVast = null;
					// arg1 of 1 means ready; obj, when a String, is parsed as JSON properties, and
					// a parse failure is logged but the listener is still called with null
					// properties.
					if (msg.obj != null && msg.obj instanceof String) {
						try {
							jsonObjectVast = new JSONObject((String) msg.obj);
						} catch (JSONException e) {
							com.cleversolutions.adapters.dorlebex.DorlebexLogger
									.logError(HtmlView.class.getCanonicalName(), "Error parsing vast properties!");
						}
					}
					if (msg.arg1 == 1) {
						htmlListener.onNotifyIsVastReady(true, jsonObjectVast);
					} else {
						htmlListener.onNotifyIsVastReady(false, jsonObjectVast);
					}
				}
				break;
			case 6:
				if (htmlListener != null) {
					htmlListener.onRewarded();
				}
				break;

			case 7:
				if (htmlListener != null) {
					htmlListener.onRewardedVideoStarted();
				}
				break;

			case 8:
				try {
					// An out-of-range state throws and is swallowed, so adState keeps its previous
					// value and the listener is told that old state; state 5, for example, reports
					// whatever was set before.
					adState = AdState.values()[msg.arg1];
				} catch (Exception ignored) {

				}

				if (htmlListener != null) {
					htmlListener.onAdStateChanged(adState);
				}
				break;
			case 9:
				if (htmlListener != null) {
					JSONObject jsonObjectAd = null;
					if (msg.obj != null && msg.obj instanceof String) {
						try {
							jsonObjectAd = new JSONObject((String) msg.obj);
						} catch (JSONException e) {
							com.cleversolutions.adapters.dorlebex.DorlebexLogger
									.logError(HtmlView.class.getCanonicalName(), "Error parsing vast properties!");
						}
					}
					if (msg.arg1 == 1) {
						htmlListener.onNotifyIsAdReady(true, jsonObjectAd);
					} else {
						htmlListener.onNotifyIsAdReady(false, jsonObjectAd);
					}
				}
				break;
			case 10:
				if (htmlListener != null) {
					htmlListener.onViewReady2();
				}
				break;
		}

	}

	/**
	 * The listener is stored before the JS call so invokeJavaBannerShow finds it when the page
	 * answers.
	 */
	public void showBanner(BannerShowListener listener) {
		this.showListener = listener;
		invokeJs("javascript:showBanner();");
	}

	public void requestAdvertiserId(AdvertiserIdListener advertiserIdListener) {
		this.advertiserIdListener = advertiserIdListener;
		invokeJs("javascript:getAdvertiserId();");
	}

	/**
	 * Parsing and applying happen on the main thread; malformed JSON is only logged and leaves
	 * settings unchanged.
	 */
	protected void applyWebViewProperties(final String properties) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					webView.applySettings(new JSONObject(properties));
				} catch (JSONException e) {
					com.cleversolutions.adapters.dorlebex.DorlebexLogger
							.logError(TAG, "Error when trying to apply webview properties: " + e.getMessage());
				}
			}
		});

	}

	/**
	 * queries must be a JSON array whose first row holds column names and second row values:
	 * [["id","name"],["42","x"]] maps id to 0 and name to 1, and that map plus the value row
	 * builds the ContentItem. Fewer than two rows, or an empty header row, opens nothing.
	 */
	protected void openPromotedItem(final String queries, final int index) {
		if (queries != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					com.dorlebex.sdk.api.structure.ContentItem promotedItem = null;
					try {
						JSONArray replacementJsonData = new JSONArray(queries);
						if (replacementJsonData.length() > 1) {
							JSONArray headerArray = replacementJsonData.getJSONArray(0);
							
							// LinkedHashMap keeps header order; a repeated column name keeps the
							// index of its last occurrence.
							HashMap<String, Integer> headerMap = new LinkedHashMap<String, Integer>();

							if (headerArray != null && headerArray.length() > 0) {
								for (int i = 0; i < headerArray.length(); i++) {
									headerMap.put(headerArray.getString(i), i);
								}
							}

							if (!headerMap.isEmpty() && replacementJsonData.getJSONArray(1) != null) {
								promotedItem = new com.dorlebex.sdk.api.structure.ContentItem(
										replacementJsonData.getJSONArray(1), headerMap);
							}
						}
					} catch (JSONException e) {
						String message = e.getLocalizedMessage();
						if (!TextUtils.isEmpty(message)) {
							com.cleversolutions.adapters.dorlebex.DorlebexLogger.logError(message);
						}
					}

					// Needs both a parsed item and no click in progress; with no Activity
					// registered, allowClick stays false after this point.
					if (promotedItem != null && allowClick) {
						allowClick = false;
						if (activityRef != null && activityRef.get() != null) {

							com.dorlebex.sdk.api.general.ClickHandler.handleItemClick(activityRef.get(), promotedItem, widgetType, styleId,
									index, true,
									new com.dorlebex.sdk.api.general.ClickHandler.OnClickHandledListener() {

										@Override
										public void onClickHandled() {
											allowClick = true;
										}
									});
						}
					}
				}
			});
		}
	}

	public void callJavascript(String query, UrlResponseListener listener) {
		this.urlListener = listener;
		// The query is run as-is, and the answer comes back through onInvokeUrlResponse to the
		// stored listener.
		invokeJs("javascript:" + query);
	}

	public void loadContent(String appId, String authToken) {
		invokeJs("javascript:loadContent(" + jsString(appId) + "," + jsString(authToken) + ");");
	}

	/**
	 * JSONObject.quote escapes quotes and control characters, giving a literal that is also valid
	 * JavaScript; null becomes the quoted text "null" because String.valueOf runs first.
	 */
	private static String jsString(String value) {
		return JSONObject.quote(String.valueOf(value));
	}

	/**
	 * positionIndex must be the exact name of a ClickSource constant, since it is converted with
	 * valueOf.
	 */
	protected void handleClickEvent(final String type, final String itemID,
			final String positionIndex) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				com.dorlebex.sdk.api.general.utils.ParametersStore.storeParameter(getContext(), widgetType, url, type, itemID,
						ClickSource.valueOf(positionIndex));
			}
		});
	}

	/**
	 * A missing or non-numeric positionIndex is logged and the impression is still sent with index
	 * 0.
	 */
	protected void sendImpression(final String widgetID, final String positionType,
			final String dimension, final String positionIndex) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				int parsedIndex = 0;
				try {
					parsedIndex = Integer.parseInt(positionIndex);
				} catch (Exception e) {
					com.cleversolutions.adapters.dorlebex.DorlebexLogger
							.logError(TAG, "Error when trying to parse positionIndex: " + e.getMessage());
				}
				com.dorlebex.events.EventManager.getInstance(getContext()).logImpression(getContext(), widgetType, styleId,
						"Impression", positionType, dimension, widgetID,
						parsedIndex);
			}
		});
	}

	protected void sendCustomEvent(final String type, final String category,
			final String action, final String label, final String jsonData) {
		// Events without a category or action are dropped before anything is posted.
		if (category == null || action == null)
			return;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				com.cleversolutions.adapters.dorlebex.DorlebexLogger.logDebug("RONY", "type = " + type);
				com.cleversolutions.adapters.dorlebex.DorlebexLogger.logDebug("RONY", "category = " + category);
				com.cleversolutions.adapters.dorlebex.DorlebexLogger.logDebug("RONY", "action = " + action);
				com.cleversolutions.adapters.dorlebex.DorlebexLogger.logDebug("RONY", "label = " + label);
				com.cleversolutions.adapters.dorlebex.DorlebexLogger.logDebug("RONY", "jsonData = " + jsonData);
				com.cleversolutions.adapters.dorlebex.DorlebexLogger.logDebug("RONY", "mStyleId = " + styleId);
				com.cleversolutions.adapters.dorlebex.DorlebexLogger.logDebug("RONY", "mWidgetType = " + widgetType);

				// The parameters carry the custom event type marker, then the raw jsonData string
				// when given.
				com.dorlebex.events.EventParams advertiser = new com.dorlebex.events.EventParams();
				advertiser.append(com.dorlebex.events.EventManager.EVENT_TYPE_CUSTOM);
				if (jsonData != null) {
					advertiser.append(jsonData);
				}
				com.dorlebex.events.EventManager eventTracker = com.dorlebex.events.EventManager.getInstance(getContext());
				eventTracker.logEvent(getContext(), widgetType, styleId,
						com.dorlebex.events.EventManager.EVENT_TYPE_CUSTOM, advertiser, category, action, label);
			}
		});
	}

	protected void forwardToPlayStoreInternal(final String itemID, final String itemName,
			final String googleActionUrl, final String type, final String styleID,
			final String positionIndex) {
		// Plain-http store URLs are ignored; other URLs become a synthetic promoted item handed to
		// ClickHandler without a completion listener.
		if (!googleActionUrl.startsWith("http://")) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {

					int parsedIndex = 0;
					try {
						parsedIndex = Integer.parseInt(positionIndex);
					} catch (Exception e) {
						com.cleversolutions.adapters.dorlebex.DorlebexLogger
								.logError(TAG, "Error when trying to parse item index: " + e.getMessage());
					}
					com.dorlebex.sdk.api.structure.ContentItem dummyID = new com.dorlebex.sdk.api.structure.ContentItem();
					dummyID.setName(itemName);
					dummyID.setThumbnail("");
					dummyID.setData(googleActionUrl);
					dummyID.setContentType(com.dorlebex.sdk.api.general.enums.ContentType.PROMOTED_PLAY_APPLICATION);
					dummyID.setAdvertiserId(itemID);
					dummyID.setPromoted(true);
					if (activityRef != null && activityRef.get() != null) {
						com.dorlebex.sdk.api.general.ClickHandler.handleItemClick(activityRef.get(), dummyID, type, styleID, parsedIndex,
								false, null);
					}
				}
			});
		}
	}
	
	/**
	 * initConfig is concatenated through its toString, so the page receives a JSON object literal;
	 * a null config becomes loadBanner(null).
	 */
	public void loadBanner(JSONObject initConfig, BannerLoadListener listener) {
		this.loadListener = listener;
		invokeJs("javascript:loadBanner(" + initConfig + ");");
	}
	
	/**
	 * Handles a URL override event.
	 *
	 * @param view The {@link android.webkit.WebView} that contains the URL override event.
	 * @param url  The {@link java.lang.String} URL that should be loaded.
	 * @return True if the url should be opened by the application.
	 */
	protected boolean handleUrlOverride(WebView view, String url) {
		// Always true, so the WebView never navigates to a clicked URL itself.
		handleOpenLink(url);
		return true;
	}

	public void clearWebCache() {
		if (webView != null) {
			webView.clearCache(true);
			webView.clearHistory();
		}
	}

	/**
	 * WebView calls must run on the main thread, so the work is always posted. From API 19
	 * evaluateJavascript runs the string and logs its result; below that, or if evaluateJavascript
	 * throws, loadUrl runs the same string. After destroyWebView the posted task does nothing.
	 */
	public void invokeJs(final String command) {
		try {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
							if (webView != null) {
								webView.evaluateJavascript(command, new ValueCallback<String>() {
									@Override
									public void onReceiveValue(String s) {
										com.cleversolutions.adapters.dorlebex.DorlebexLogger
												.logDebug("DorlebexBannerPresenter invokeJSfunction (" + command + ") | evaluateJS return value = "
														+ s);
									}
								});
							}
						} else {
							if (webView != null) {
								webView.loadUrl(command);
							}

						}
					} catch (Exception e) {
						if (webView != null) {
							webView.loadUrl(command);
						}

					}

				}
			});
		} catch (Exception ex) {
			com.cleversolutions.adapters.dorlebex.DorlebexLogger.logDebug("HtmlViewWrapper | invokeJS exception: " + ex.getLocalizedMessage());
		}
	}

	/**
	 * The stored value is read on the calling thread, then the page function is called as
	 * name(param, value), e.g. param "x" stored as "y" gives name("x","y"); a null callback uses a
	 * fixed default function name.
	 */
	protected void returnValueToJs(final String callback, final String param) {
		String uriParams = com.dorlebex.sdk.api.general.utils.ParametersStore.getParameter(
				getContext(), widgetType, url, param);
		final String funcName = (callback == null) ? "dorlebexReturnedValue" : callback;
		handler.post(new Runnable() {
			@Override
			public void run() {

				invokeJs("javascript:" + funcName + "(" + jsString(param) + "," + jsString(uriParams)
						+ "  );");

			}
		});
	}

	/**
	 * Index, reward type and reward amount each fall back to 0 on their own when missing or not
	 * numeric, so one bad field does not block the event.
	 */
	protected void sendConversion(final String itemID, final String type, final String action,
			final String positionIndex, final String rewardType, final String rewardAmount) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				int parsedIndex = 0;
				try {
					parsedIndex = Integer.parseInt(positionIndex);
				} catch (Exception e) {
					com.cleversolutions.adapters.dorlebex.DorlebexLogger
							.logError(TAG, "Error when trying to parse positionIndex: " + e.getMessage());
				}

				int parsedRewardType = 0;
				try {
					parsedRewardType = Integer.parseInt(rewardType);
				} catch (Exception e) {
					com.cleversolutions.adapters.dorlebex.DorlebexLogger
							.logError(TAG, "Error when trying to parse rewardKey: " + e.getMessage());
				}

				int parsedRewardAmount = 0;
				try {
					parsedRewardAmount = Integer.parseInt(rewardAmount);
				} catch (Exception e) {
					com.cleversolutions.adapters.dorlebex.DorlebexLogger
							.logError(TAG, "Error when trying to parse rewardValue: " + e.getMessage());
				}
				com.dorlebex.events.EventParams widgetInfo = new com.dorlebex.events.EventParams();
				com.dorlebex.events.EventManager.getInstance(getContext()).logConversion(getContext(), widgetType,
						styleId, widgetInfo, type, action, itemID, parsedIndex, parsedRewardType,
						parsedRewardAmount);
			}
		});
	}

	/**
	 * webView is set to null even when removal or destroy throws, which turns invokeJs and the
	 * null-checked paths into no-ops.
	 */
	public void destroyWebView() {
		try {
			removeView(webView);
			webView.destroy();
		} catch (Exception ignored) {} finally {
			webView = null;
		}
	}

	public void loadAd(String src) {
		// Each new load re-enables clicks that the page had blocked.
		setBlockClick(false);
		try {
			com.dorlebex.sdk.api.general.cache.CacheManager cacheManager = com.dorlebex.sdk.api.general.cache.CacheManager.getInstance();
			// A source not yet in CacheManager is recorded and loaded from the network; a recorded
			// source is rendered from its stored HTML and base URL instead.
			if (!cacheManager.contains(src)) {
				cacheManager.put(src,src,null);
				lastUrl = "";
				url = src;
				// Plain-http sources stop here after being recorded and are never loaded.
				if (src.startsWith("http://")) {
					return;
				}
				if (url != null) {
					com.dorlebex.sdk.api.general.utils.DeviceUtils.getScreenSize(getContext());
					url.contains("?");
					if (webView != null) {
						webView.loadUrl(src);
					}
				}

			}else{
				if (webView != null) {
					webView.loadDataWithBaseURL(
							cacheManager.get(src).getBaseUrl(),
							cacheManager.get(src).getHtml(),
							"text/html","utf-8", null);

				}
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Uses code 5 with no data, so handleViewMessage reports readiness with null properties.
	 */
	protected void sendVastReady(boolean result) {
		Message msg = Message.obtain();
		msg.what = 5;
		msg.arg1 = (result) ? 1 : 0;
		handler.sendMessage(msg);
	}
	
	/**
	 * Code 9 with arg1 1 for ready; jsonData rides in obj and is parsed later on the main thread.
	 */
	protected void sendAdReady(boolean result, String jsonData) {
		Message msg = Message.obtain();
		msg.what = 9;
		msg.arg1 = (result) ? 1 : 0;
		if (jsonData != null) {
			msg.obj = jsonData;
		}
		handler.sendMessage(msg);
	}

	public void hideLoadingView() {
		if (loadingView != null) {
			loadingView.stopLoadingAnimation();
		}
	}

	/**
	 * Does nothing if the loading view was never created; the animation change itself runs on the
	 * main thread.
	 */
	protected void toggleLoading(final boolean isLoading) {
		if (loadingView != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isLoading) {
						loadingView.startLoadingAnimation();
					} else {
						loadingView.stopLoadingAnimation();
					}
				}
			});
		}
	}

	protected void sendVastReadyWithData(final boolean result, final String properties) {
		Message msg = Message.obtain();
		msg.what = 5;
		msg.arg1 = (result) ? 1 : 0;
		if (properties != null) {
			msg.obj = properties;
		}
		handler.sendMessage(msg);
	}

	/**
	 * Falls back to the view's own context when the Activity has been collected; the synthetic
	 * item is named after the widget's id and sent with index 0.
	 */
	protected void openPromotedApp(final String url) {
		Context activityContext = (activityRef.get() != null) ? activityRef.get() : getContext();

		com.dorlebex.sdk.api.structure.ContentItem dummyElement = new com.dorlebex.sdk.api.structure.ContentItem();
		dummyElement.setContentType(com.dorlebex.sdk.api.general.enums.ContentType.PROMOTED_PLAY_APPLICATION);
		dummyElement.setData(url);
		dummyElement.setName(widgetData.getId());

		com.dorlebex.sdk.api.general.ClickHandler.handleItemClick(activityContext, dummyElement, widgetType,
				styleId, 0, false, null);
	}

	/**
	 * Two independent flows start here: an advertiser id request whose later answer may record an
	 * outgoing item, and the parental lock check that opens the URL. Opening does not wait for the
	 * id.
	 */
	protected void openLink(final String url) {
		Context activityContext = activityRef.get();
		final Context gotoActivityContext = (activityContext == null) ? getContext() : activityContext;



		// Replaces any pending advertiser id listener.
		requestAdvertiserId(new AdvertiserIdListener() {
			@Override
			public void onGetAdvertiserId(String id) {
				String itemId;
				if (id != null && !id.equals("")) {
					Uri uri = Uri.parse(url);
					uri.getHost();
					String uriString = uri.toString();
					if (uriString != null
							&& (uriString.contains("play.google.com")
							|| uriString.contains("market.android.com") || uriString.contains("market://"))) {

						itemId = null;
						try {
							itemId = URLDecoder.decode(uri.getQueryParameter("id"), "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (itemId != null && !itemId.equals("")) {
							com.dorlebex.sdk.api.structure.OutgoingItem advertiserOutgo = new com.dorlebex.sdk.api.structure.OutgoingItem();
							advertiserOutgo.setItemId(itemId);
							advertiserOutgo.setItemType(com.dorlebex.sdk.api.general.enums.ContentType.PROMOTED_PLAY_APPLICATION
									.toString());
							advertiserOutgo.setLabel("");
							advertiserOutgo.setRetryCount(0);
							advertiserOutgo.setAdvertiserId(id);
							// Timestamp is the current epoch time in milliseconds, stored as a
							// string.
							advertiserOutgo.setTimestamp("" + System.currentTimeMillis());
							advertiserOutgo.setWidgetType(widgetType);
							advertiserOutgo.setStyleId(styleId);
							com.dorlebex.sdk.api.general.database.DatabaseManager outgoTasksManager =
									com.dorlebex.sdk.api.general.database.DatabaseManager.getInstance(gotoActivityContext);
							outgoTasksManager.getOutgoTable().insert(advertiserOutgo);
						}
					}
				}
			}
		});

		com.dorlebex.sdk.api.general.ClickHandler.checkParentalLock(gotoActivityContext, new com.dorlebex.sdk.api.general.ClickHandler.ParentalCheckListener() {
			@Override
			public void onNoPasswordRequired() {
				Intent myIntent = new Intent(Intent.ACTION_VIEW);
				myIntent.setData(Uri.parse(url));
				if (gotoActivityContext != null) {
					// FLAG_ACTIVITY_NEW_TASK lets the view intent start even when the fallback
					// context is not an Activity.
					myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					gotoActivityContext.startActivity(myIntent);
				}
			}

			@Override
			public void onPasswordResult(boolean result) {

				if (result) {
					Intent myIntent = new Intent(Intent.ACTION_VIEW);
					myIntent.setData(Uri.parse(url));
					if (gotoActivityContext != null) {
						myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						gotoActivityContext.startActivity(myIntent);
					}
				} else{
					// A wrong password opens nothing and logs a custom event instead.
					com.dorlebex.events.EventManager.getInstance(gotoActivityContext)
							.logEvent(gotoActivityContext, widgetType, styleId,
									com.dorlebex.events.EventManager.EVENT_TYPE_CUSTOM, null,
									"Sponsored Content", "Incorrect Password", "");
				}
			}
		});
	}

	@Override
	@JavascriptInterface
	public void forwardToGooglePlay(String itemID, String itemName, String googleActionUrl,
			String type, String styleID, String positionIndex) {
		// Ignored while clicks are blocked by the page.
		if (!blockClick) {
			forwardToPlayStoreInternal(itemID, itemName, googleActionUrl, type, styleID, positionIndex);
		}
	}

	protected void postAboutDialog() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				showAboutDialog();
			}
		});
	}

	/**
	 * Handles the opening of a url link
	 */
	protected void handleOpenLink(final String url) {
		// Promoted-app content always opens as a promoted app; HTML content opens as one only when
		// element 11 of its extra data has cpi_play true. Any other type, HTML without extra data,
		// or a failed lookup falls through to openLink.
		try {
			if (widgetData != null && widgetData.getContentType() != null) {
				switch (widgetData.getContentType()) {
					case PROMOTED_PLAY_APPLICATION:
						openPromotedApp(url);
						return;

					case HTML:

						if (widgetData.getExtraData() != null) {
							try {
								if (widgetData.getExtraData().getJSONObject(11)
										.optBoolean("cpi_play", false)) {
									openPromotedApp(url);
								} else {
									openLink(url);
								}
								return;
							} catch (Exception e) {
							}
						}
						break;
					default:
						break;
				}
			}
			openLink(url);

		} catch (Exception e) {
			com.cleversolutions.adapters.dorlebex.DorlebexLogger
					.logError(TAG, "Error when trying to open google start for promoted app: \n"
							+ e.getMessage());
		}
	}

	public void getAdvertiserId() {
		invokeJs("javascript:getAdvertiserId();");
	}

	public String getLastOverloadUrl() {
		return lastUrl;
	}

	@JavascriptInterface
	@Override
	public void getLocalParameter(String param, String callback) {

		try {
			returnValueToJs(callback, param);
		} catch (Exception e) {
			Log.d(TAG, "HtmlViewWrapper | onStoreLocalParameter | error: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Built and returned on the bridge thread, and the page gets the request parameters as a
	 * string; the app id falls back to the package name when the SDK has none.
	 */
	@JavascriptInterface
	public String getParams() {
		Context context = getContext();
		Point screenSize = com.dorlebex.sdk.api.general.utils.DeviceUtils.getScreenSize(context);

		com.dorlebex.sdk.api.general.utils.RequestParams.Builder generalParams =
				new com.dorlebex.sdk.api.general.utils.RequestParams.Builder();

		generalParams.setPublisherId(DorlebexSDK.getPublisherID()).setAuthToken(DorlebexSDK.getAuthToken())
				.setAppId(DorlebexSDK.getAppId() != null ? DorlebexSDK.getAppId() : context.getPackageName())
				.setPlatformType("4").setSdkVersion("8.9.7")
				.setOsVersion(Build.VERSION.SDK_INT).setOsType("android")
				.setExtensionType(com.dorlebex.sdk.api.general.utils.SdkConfig.EXTENSION_TYPE)
				.setAppVersionName(DeviceInfo.getAppVersionName(context))
				.setAppVersionCode(DeviceInfo.getAppVersionCode(context))
				.setConnectionType(DeviceInfo.getConnectionType(context))
				.setLanguage(Locale.getDefault().getLanguage())
				.setTotalMemory(DeviceInfo.getTotalMemory(context))
				.setDeviceMaker(Build.MANUFACTURER).setDeviceModel(Build.MODEL)
				.setTimeZone(DeviceInfo.getTimeZone())
				.setAdvertisingId(com.dorlebex.sdk.api.general.utils.DeviceUtils.getAdvertisingId(context))
				.setDeviceType(com.dorlebex.sdk.api.general.utils.DeviceUtils.getDeviceType(context))
				.setOperatorName(com.dorlebex.sdk.api.general.utils.DeviceUtils.getOperatorName(context))
				.setNetworkType(DeviceInfo.getNetworkType(context))
				.setScreenDensity(DeviceInfo.getScreenDensity(context))
				.setScreenCategory(DeviceInfo.getScreenCategory(context))
				.setScreenHeight(screenSize.y).setScreenWidth(screenSize.x);

		generalParams.setWidgetType(widgetType).setSessionId(DeviceInfo.getSessionId());
		return generalParams.build().toString();
	}

	@Override
	@JavascriptInterface
	public void getParentalLockStatus(String funcName) {
		try {
			replyParentalLockState(funcName);
		} catch (Exception e) {
			Log.d(TAG, "HtmlViewWrapper | onStoreLocalParameter | error: " + e.getLocalizedMessage());
		}
	}

	public String getWidgetType() {
		return widgetType;
	}

	protected void notifyMaximize() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (htmlListener != null) {
					htmlListener.onOpenMaximized();
				}
			}
		});
	}

	public void notifyWidgetOpen(String widgetID) {
		if (widgetID != null) {
			// A null id sends nothing; otherwise the id reaches the page as an escaped string
			// literal.
			invokeJs("javascript:dorlebexOnWidgetOpen(" + jsString(widgetID) + ");");
		}
	}

	protected void postParentalDialog() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				showParentalLock();
			}
		});
	}

	@JavascriptInterface
	public void invokeJavaBannerLoad(boolean result, String msg) {
		notifyBannerLoad(result, msg);
	}

	@JavascriptInterface
	public void invokeJavaBannerShow(boolean result, String msg) {
		notifyBannerShow(result, msg);
	}

	public void pauseVast() {
		invokeJs("javascript:pauseVastAd();");
	}

	public void reloadAd() {
		loadAd(url);
	}

	public void resumeVast() {
		invokeJs("javascript:resumeVastAd();");
	}

	public void showLoadingView() {
		if (loadingView != null) {
			loadingView.startLoadingAnimation();
		}
	}

	@Override
	@JavascriptInterface
	public void notifyIsAdReady(boolean result, String jsonData) {
		sendAdReady(result,jsonData);
	}

	@Override
	@JavascriptInterface
	public void notifyIsVastAdReady(boolean result) {
		sendVastReady(result);
	}

	@Override
	@JavascriptInterface
	public void notifyIsVastAdReady(boolean result, String properties) {
		sendVastReadyWithData(result, properties);
	}

	/**
	 * Dialog size is half of each screen dimension value, so 1080 and 1920 give 540 and 960;
	 * nothing is shown without a registered Activity.
	 */
	protected void showAboutDialog() {
		int widgetWidth = (int) (com.dorlebex.sdk.api.general.utils.DeviceUtils.getScreenDimension(getContext(), true) * 0.5f);
		int widgetHeight = (int) (com.dorlebex.sdk.api.general.utils.DeviceUtils.getScreenDimension(getContext(), false) * 0.5f);
		int[] params = new int[] {widgetWidth, widgetHeight};
		com.dorlebex.sdk.api.dialogs.AboutDialog aboutDialog = null;
		if (activityRef != null && activityRef.get() != null) {
			aboutDialog = new com.dorlebex.sdk.api.dialogs.AboutDialog(activityRef.get(), params);
			aboutDialog.showDialog();
		}
	}

	@Override
	@JavascriptInterface
	public void onAdStateChanged(int state) {
		Message msg = Message.obtain();
		msg.what = 8;
		msg.arg1 = state;
		// arg1 carries the raw state; handleViewMessage maps it onto AdState.
		handler.sendMessage(msg);
	}

	@Override
	@JavascriptInterface
	public void onDone() {
		try {
			notifyDone();
		} catch (Exception e) {
			Log.d(TAG, "HtmlViewWrapper | onStoreLocalParameter | error: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Runs on the bridge thread without posting, so the listener is called off the main thread.
	 */
	@Override
	@JavascriptInterface
	public void onGetAdvertiserId(String advertiserId) {
		if (advertiserIdListener != null)
			advertiserIdListener.onGetAdvertiserId(advertiserId);
	}

	@Override
	@JavascriptInterface
	public void onInitWebViewWithProperties(String properties) {
		try {
			applyWebViewProperties(properties);
		} catch (Exception e) {
			String message = e.getLocalizedMessage();
			if (!TextUtils.isEmpty(message)) {
				com.cleversolutions.adapters.dorlebex.DorlebexLogger.logError("onInitWebViewWithProperties error: "
						+ e.getLocalizedMessage());
			}
		}
	}

	@Override
	@JavascriptInterface
	public void onInvokeAboutClick() {
		postAboutDialog();
	}

	@Override
	@JavascriptInterface
	public void onInvokeCloseClick() {
		// Code 3 triggers the close sequence in handleViewMessage.
		handler.sendEmptyMessage(3);
	}

	@Override
	@JavascriptInterface
	public void onInvokeMaximize() {
		notifyMaximize();
	}

	@Override
	@JavascriptInterface
	public void onInvokeParentalClick() {
		postParentalDialog();
	}

	/**
	 * Also called directly on the bridge thread, and ignored when callJavascript never stored a
	 * listener.
	 */
	@JavascriptInterface
	public void onInvokeUrlResponse(String response) {
		if (urlListener != null)
			urlListener.onResponse(response);
	}

	@Override
	@JavascriptInterface
	public void onRewarded() {
		Message msg = Message.obtain();
		msg.what = 6;
		handler.sendMessage(msg);
	}

	@Override
	@JavascriptInterface
	public void onRewardedVideoStarted() {
		Message msg = Message.obtain();
		msg.what = 7;
		handler.sendMessage(msg);
	}

	@Override
	@JavascriptInterface
	public void onSendConversionEvent(final String itemID, final String type,
			final String action, final String positionIndex, final String rewardType,
			final String rewardAmount) {
		try {
			sendConversion(itemID, type, action, positionIndex, rewardType, rewardAmount);
		} catch (Exception e) {
			Log.d(TAG, "HtmlViewWrapper | onStoreLocalParameter | error: " + e.getLocalizedMessage());
		}
	}

	@Override
	@JavascriptInterface
	public void onSendImpressionEvent(String widgetID, String positionType, String dimension,
			String positionIndex) {
		try {
			sendImpression(widgetID, positionType, dimension, positionIndex);
		} catch (Exception e) {
			String message = e.getLocalizedMessage();
			if (!TextUtils.isEmpty(message)) {
				com.cleversolutions.adapters.dorlebex.DorlebexLogger.logError("onSendImpressionEvent: "
						+ e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Keeps the spinner at 35% of the shorter side of this view: a 600x300 view gives 105 px, and
	 * the ring width is scaled to match.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int smallSize = Math.min(w, h);
		int loadingViewSize = (int) (smallSize * 0.35f);
		if (loadingView != null) {
			loadingView.getLayoutParams().height = loadingViewSize;
			loadingView.getLayoutParams().width = loadingViewSize;
			loadingView.setCircleWidthRelativeToSize(loadingViewSize);
		}
	}

	@Override
	@JavascriptInterface
	public void onStoreLocalParameter(String type, String itemID, String positionIndex) {
		try {
			handleClickEvent(type, itemID, positionIndex);
		} catch (Exception e) {
			Log.d(TAG, "HtmlViewWrapper | onStoreLocalParameter | error: " + e.getLocalizedMessage());
		}
	}

	@Override
	@JavascriptInterface
	public void onViewReady() {
		handler.sendEmptyMessage(2);
	}
	
	@Override
	@JavascriptInterface
	public void onViewReady2() {
		handler.sendEmptyMessage(10);
	}

	public void startAd() {
		invokeJs("javascript:startAd();");
	}

	@Override
	@JavascriptInterface
	public void playVideo(final String url) {
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				if (activityRef != null && activityRef.get() != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url), "video/mp4");
					activityRef.get().startActivity(intent);
				}
			}
		});

	}

	/**
	 * The page gets the current lock state right away and again when the dialog is dismissed or a
	 * password is entered.
	 */
	protected void showParentalLock() {
		if (activityRef != null && activityRef.get() != null) {
			com.dorlebex.sdk.api.dialogs.ParentalLockDialog.showParentalDialog(activityRef.get(), false, 0.5f,
					0.5f, new com.dorlebex.sdk.api.dialogs.ParentalLockDialog.ParentalLockListener() {
						@Override
						public void onDismiss() {
							updateParentalLockState();
						}

						@Override
						public void onPasswordEntered(boolean result) {
							updateParentalLockState();
						}
					});
			updateParentalLockState();
		}
	}

	public void resumeWebView() {
		if (webView != null) {
			webView.onResume();
		}
	}

	/**
	 * A zero width or height is reported as an error to the listener and leaves the layout
	 * unchanged; otherwise both values go through dpToPx before being set on the layout params.
	 */
	@JavascriptInterface
	public void resize(final float width, final float height) {
		mainHandler.post(new Runnable() {

			@Override
			public void run() {

				com.cleversolutions.adapters.dorlebex.DorlebexLogger
						.logDebug("HtmlViewWrapper", "resize: w= " + width + ", h= "
								+ height);
				if (width == 0 || height == 0) {
					if (htmlListener != null) htmlListener.onErrorReceived();
					com.cleversolutions.adapters.dorlebex.DorlebexLogger.logError(HtmlView.TAG,
							"JS called resize with width = " + width + ", height = " + height);
				} else {
					ViewGroup.LayoutParams params = getLayoutParams();
					params.width = (int) com.dorlebex.sdk.api.general.utils.DeviceUtils.dpToPx(width);
					params.height = (int) com.dorlebex.sdk.api.general.utils.DeviceUtils.dpToPx(height);
					setLayoutParams(params);
					postInvalidate();
				}
			}
		});

	}

	public void stopVast() {
		invokeJs("javascript:stopVastAd();");
	}

	@Override
	@JavascriptInterface
	public void sendEvent(final String type, String category, String action, String label,
			String jsonData) {
		sendCustomEvent(type, category, action, label, jsonData);
	}

	@Override
	@JavascriptInterface
	public void sendURLEvent(String url) {

		// The Activity reference is used both to get the tracker and as the tracking context.
		AdUrlTracker.getInstance(activityRef.get()).trackUrl(activityRef.get(), url, null);

	}

	public void setAllowJSResize(boolean allowJSResize) {
		this.allowJSResize = allowJSResize;
	}

	@Override
	@JavascriptInterface
	public void setBlockClick(boolean setBlock) {
		blockClick = setBlock;
	}

	/**
	 * dummyElement must be non-null; its data becomes url, and its external properties are applied
	 * to the WebView at once.
	 */
	public void setData(com.dorlebex.sdk.api.structure.ContentItem dummyElement) {
		widgetData = dummyElement;
		url = dummyElement.getData();
		setAndApplyExternalProperties(dummyElement.getExternalProperties());
	}

	@Override
	@JavascriptInterface
	public void setDeviceOrientation(int deviceOrientation) {
		setOrientation(deviceOrientation);
	}

	public void setHtmlWebViewListener(HtmlViewListener htmlListener) {
		this.htmlListener = htmlListener;
	}

	public void setInFocusActivityContext(final Context context) {
		try {
			// Non-Activity contexts are ignored and any earlier reference is kept.
			if (context != null && context instanceof Activity) {
				Activity activityRef = (Activity) context;
				savedOrientation = activityRef.getRequestedOrientation();
				this.activityRef = new SoftReference<Context>(context);
			}
		} catch (Exception e) {
			Log.d(TAG, "setInFocusActivityContext | exception: " + e.getLocalizedMessage());
		}
	}

	protected void setParentalLockState(boolean parentalLockState) {
		// The state reaches the page as a quoted string, 'true' or 'false'.
		invokeJs("javascript:dorlebexOnParentalLockStateChanged('" + parentalLockState + "');");
	}

	public void setSdkInitListener(SdkInitListener listener) {
		sdkInitListener = listener;
	}

	public void setStyleID(String styleID) {
		styleId = styleID;
	}

	public void setViewPagerItemClickListener(
			com.dorlebex.sdk.api.ui_views.one_item_view.ViewPagerItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setWidgetType(String widgetType) {
		this.widgetType = widgetType;
	}

	@Override
	@JavascriptInterface
	public void simulateClick(String query, int index) {
		try {
			openPromotedItem(query, index);
		} catch (Exception e) {
			String message = e.getLocalizedMessage();
			if (!TextUtils.isEmpty(message)) {
				com.cleversolutions.adapters.dorlebex.DorlebexLogger.logError(message);
			}
		}
	}

	protected void updateParentalLockState() {
		try {
			if (com.dorlebex.sdk.api.dialogs.ParentalLockDialog.isParentalLockActive(getContext())) {
				setParentalLockState(true);
			} else {
				setParentalLockState(false);
			}
		} catch (Exception e) {
			com.cleversolutions.adapters.dorlebex.DorlebexLogger
					.logError(TAG, "Error when trying to load parental lock image: " + e.getMessage());
		}
	}

	@Override
	@JavascriptInterface
	public void toggleLoadingState(final String loadState) {
		try {
			// parseBoolean is true only for "true" in any case; any other text, including null,
			// stops the animation.
			toggleLoading(Boolean.parseBoolean(loadState));
		} catch (Exception e) {
			com.cleversolutions.adapters.dorlebex.DorlebexLogger
					.logError(TAG, "Error when trying to parse isLoading parameter: " + e.getMessage());
		}
	}

	@Override
	@JavascriptInterface
	public void toggleWidgetState(final boolean isVisible) {
		// A zero delay still queues the listener call on the main looper behind messages already
		// waiting there.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (htmlListener != null) {
					htmlListener.onToggleWidgetState(isVisible);
				}
			}
		}, 0);
	}
}
