/*
 * Stores and reads page values as strings in the private SharedPreferences file
 * "dorlebex_parameters". Each value sits under one key built from the widget type, url and key.
 */
package com.dorlebex.sdk.api.general.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values a page stores for later, kept per widget type and page url in private preferences.
 */
public class ParametersStore {
    private static final String PREFS = "dorlebex_parameters";

    public static void storeParameter(Context context, String widgetType, String url, String key,
                                      String value, ClickSource source) {
        // The three parts are joined with "|", e.g. "banner|page.html|score". apply() writes to
        // disk in the background, but a read right after already sees the new value.
        prefs(context).edit().putString(widgetType + "|" + url + "|" + key, value).apply();
    }

    public static String getParameter(Context context, String widgetType, String url, String key) {
        // Null when nothing was stored under that triple.
        return prefs(context).getString(widgetType + "|" + url + "|" + key, null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
