/*
 * Holds static HtmlView instances: one for interstitials, one for rewarded video, plus a default.
 * createViewForType builds a fresh view for a type and stores it. takeView hands back the stored
 * view for that type, first detaching it from any parent. createView replaces the default view.
 * Because the fields are static, each stored view outlives its caller until the next create call
 * for the same slot.
 */
package com.dorlebex.sdk.api.ui_views.html_view;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.dorlebex.sdk.api.InterstitialController;

public class HtmlManager {
    static HtmlView defaultView;
    static HtmlView interstitialView;
    static HtmlView rewardedView;

    /**
     * Returns null if no view of that type has been created yet; a stored view is detached first
     * because a View can have only one parent, and adding an attached view elsewhere throws
     * IllegalStateException.
     */
    public static HtmlView takeView(Context context, InterstitialController.AdType2 adType) {
        ViewGroup parent;
        switch (adType) {
            case INTERSTITIAL: {
                if (interstitialView != null) {
                    parent = (ViewGroup) interstitialView.getParent();
                    if (parent != null) {
                        parent.removeView(interstitialView);
                    }
                }

                return interstitialView;
            }
            case REWARDED_VIDEO: {
                if (rewardedView != null) {
                    parent = (ViewGroup) rewardedView.getParent();
                    if (parent != null) {
                        parent.removeView(rewardedView);
                    }
                }

                return rewardedView;
            }
        }

        return null;
    }

    /**
     * Each call replaces the stored default view; earlier ones are no longer held here.
     */
    public static HtmlView createView(Context context, boolean clearWebCache) {
        defaultView = new HtmlView(context, clearWebCache);

        return defaultView;
    }

    /**
     * Always builds a new view with cache clearing off and overwrites the stored one, so a later
     * takeView for the same type returns this newest view.
     */
    public static HtmlView createViewForType(Context context, InterstitialController.AdType2 adType) {
        switch (adType) {
            case INTERSTITIAL: {
                interstitialView = new HtmlView(context, false);
                return interstitialView;
            }
            case REWARDED_VIDEO: {
                rewardedView = new HtmlView(context, false);
                return rewardedView;
            }
        }

        // Reached only for an enum constant that has no case here; a null adType throws in the
        // switch before this.
        Log.e("DorlebexHtmlManager", "Error: Dorlebex HtmlManager got an unknown adType.");
        return null;
    }
}
