package com.dorlebex.sdk.api.general.utils;

/**
 * Where a stored click came from; the page passes the constant's name.
 */
public enum ClickSource {
    /**
     * The name is matched as passed, so renaming a constant changes what a page must send.
     */
    WIDGET,
    SIMULATED
}
