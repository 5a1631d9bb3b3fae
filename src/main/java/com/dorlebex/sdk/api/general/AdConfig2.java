package com.dorlebex.sdk.api.general;

import com.dorlebex.sdk.api.general.enums.ConfigType;

/**
 * AdConfig that also records a ConfigType alongside the integer passed to the parent.
 */
public class AdConfig2 extends AdConfig {
    private ConfigType type;

    public AdConfig2(int i, ConfigType configType) {
        super(i);
        type = configType;
    }
}
