// Stand-in for the IronSource SDK (not the real SDK): only what the adapters call, written from their calls.
package com.ironsource.environment;

import android.app.Activity;

public class ContextProvider {
    private static final ContextProvider instance = new ContextProvider();

    public static ContextProvider getInstance() {
        return instance;
    }

    /** The stand-in shows without an activity, so it keeps none. */
    public void updateActivity(Activity activity) {
    }
}
