package com.dorlebex.sdk.api.structure;

import android.content.ContentValues;

/**
 * A store link the user left the app for, kept in the database until it is reported.
 */
public class OutgoingItem {
    /**
     * Keys are the outgo table's column names; a setter that is never called leaves its column
     * null.
     */
    private final ContentValues values = new ContentValues();

    public void setItemId(String itemId) {
        values.put("item_id", itemId);
    }

    public void setItemType(String itemType) {
        values.put("item_type", itemType);
    }

    public void setLabel(String label) {
        values.put("label", label);
    }

    public void setRetryCount(int retryCount) {
        values.put("retry_count", retryCount);
    }

    public void setAdvertiserId(String advertiserId) {
        values.put("advertiser_id", advertiserId);
    }

    public void setTimestamp(String timestamp) {
        values.put("timestamp", timestamp);
    }

    public void setWidgetType(String widgetType) {
        values.put("widget_type", widgetType);
    }

    public void setStyleId(String styleId) {
        values.put("style_id", styleId);
    }

    /** The columns of the outgo table. */
    public ContentValues toContentValues() {
        // A copy, so later setters do not change values already handed out.
        return new ContentValues(values);
    }
}
