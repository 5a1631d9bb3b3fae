package com.cleversolutions.ads.unity;

/**
 * Initialization result for Unity: the error is null on success.
 */
public interface CASInitCallback {
    /**
     * consent comes from InitialConfiguration.isConsentRequired.
     */
    void onCASInitialized(String error, boolean consent);
}
