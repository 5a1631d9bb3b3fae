package com.dorlebex.sdk.api.general.enums;

/**
 * Kind of widget an HtmlView shows; the value is what the page receives as the widget type.
 */
public enum WidgetType {
    WIDGET_TYPE_BANNER("banner"),
    WIDGET_TYPE_INTERSTITIAL("interstitial"),
    /**
     * The page receives the value, not the constant name; renaming a constant does not change it.
     */
    WIDGET_TYPE_INTERSTITIAL_REWARDED("interstitialRewarded");

    private final String value;

    WidgetType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
