/*
 * Callbacks for a banner's ready, error, no-offer and close events.
 */
package com.dorlebex.sdk.api.ui_views.dorlebex_banner;

public interface DorlebexBannerListener {
    void onBannerReady();

    void onBannerError(String error);

    void onBannerNoOffers();

    void onBannerClose();
}
