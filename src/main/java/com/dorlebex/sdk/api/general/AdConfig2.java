package com.dorlebex.sdk.api.general;

import com.dorlebex.sdk.api.general.enums.WidgetType;

/**
 * AdConfig that also records a WidgetType alongside the integer passed to the parent.
 */
public class AdConfig2 extends AdConfig {
    private WidgetType type;

    public AdConfig2(int messageId, WidgetType widgetType) {
        super(messageId);
        type = widgetType;
    }
}
