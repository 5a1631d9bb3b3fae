package com.dorlebex.sdk.api.general.utils;

/**
 * Build-wide constants of the library.
 */
public class SdkConfig {
    /** "0": the library runs in a plain Android app, with no engine plugin around it. */
    public static final String EXTENSION_TYPE = "0";
}
