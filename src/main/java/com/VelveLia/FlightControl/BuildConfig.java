package com.VelveLia.FlightControl;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.FlightControl";

    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";


    public static final int VERSION_CODE = 22;
    public static final String VERSION_NAME = "1.2.2";
}
