package com.cleversolutions.ads.android.familiesads;

/**
 * Holds constants only, with no state or behavior.
 */
public final class CASFamilies {

    /**
     * Version of the Families Ads solution.
     */
    public static final String SOLUTION_VERSION = "3.1.9";
}
