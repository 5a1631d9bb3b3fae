package com.dorlebex.sdk.api.ui_views.one_item_view;

/**
 * Listener for item clicks in a paged widget; an HtmlView only keeps it.
 */
public interface ViewPagerItemClickListener {
}
