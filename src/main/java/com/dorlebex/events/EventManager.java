package com.dorlebex.events;

import android.content.Context;

import com.cleversolutions.adapters.dorlebex.DorlebexLogger;

/**
 * Records the widgets' events (errors, custom page events, impressions and conversions); here
 * they go to the debug log.
 */
public class EventManager {
    public static final String EVENT_TYPE_ERROR = "error";
    public static final String EVENT_TYPE_CUSTOM = "custom";
    private static final String TAG = "DorlebexEvents";
    /**
     * One shared instance. The context passed to getInstance is not kept.
     */
    private static EventManager instance;

    /**
     * synchronized, so parallel first calls make only one instance.
     */
    public static synchronized EventManager getInstance(Context context) {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    public void logEvent(Context context, String widgetType, String styleId, String eventType,
                         EventParams params, String category, String action, String label) {
        // Events only reach the debug log, as one line of fields joined by " | ". A null field
        // prints as "null", and params appear only when given.
        DorlebexLogger.logDebug(TAG, eventType + " | " + widgetType + " | " + styleId + " | " + category
                + " | " + action + " | " + label + (params != null ? " | " + params : ""));
    }

    public void logImpression(Context context, String widgetType, String styleId, String category,
                              String positionType, String dimension, String widgetId, int positionIndex) {
        DorlebexLogger.logDebug(TAG, category + " | " + widgetType + " | " + styleId + " | " + positionType
                + " | " + dimension + " | " + widgetId + " | " + positionIndex);
    }

    public void logConversion(Context context, String widgetType, String styleId, EventParams params,
                              String type, String action, String itemId, int positionIndex,
                              int rewardType, int rewardAmount) {
        // The "Conversion" prefix sets this line apart from the event and impression lines.
        DorlebexLogger.logDebug(TAG, "Conversion | " + widgetType + " | " + styleId + " | " + type + " | "
                + action + " | " + itemId + " | " + positionIndex + " | " + rewardType + " | " + rewardAmount);
    }
}
