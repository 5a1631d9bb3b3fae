package com.dorlebex.sdk.api.general;

public interface VisibilityCallback {
    /**
     * VisibilityTracker calls this only when the state differs from the last one it reported.
     */
    void onVisibilityChange(boolean visible);
}
