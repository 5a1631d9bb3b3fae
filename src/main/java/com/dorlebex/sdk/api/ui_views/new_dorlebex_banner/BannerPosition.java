/*
 * Lists nine placements, by edge, corner or center, for a banner.
 */
package com.dorlebex.sdk.api.ui_views.new_dorlebex_banner;

public enum BannerPosition {
    TOP,
    TOP_CENTER,
    TOP_LEFT,
    TOP_RIGHT,
    CENTER,
    BOTTOM,
    BOTTOM_CENTER,
    BOTTOM_LEFT,
    BOTTOM_RIGHT
}
