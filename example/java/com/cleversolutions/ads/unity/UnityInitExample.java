package com.cleversolutions.ads.unity;

import android.app.Application;

import com.cleversolutions.ads.MediationManager;
import com.cleversolutions.ads.android.CAS;

/**
 * The Unity plugin's part: builds a manager whose initialization result reaches this
 * CASInitCallback through an InitializationListener, on the Unity callback thread; it is printed.
 */
public class UnityInitExample implements CASInitCallback {

    public MediationManager initialize(Application application, String casId, String settingsUrl) {
        // Returns the manager at once. The result arrives later through InitializationListener,
        // under the same settings key the Kotlin example uses.
        return CAS.buildManager()
                .withCasId(casId)
                .withMediationExtras("cas_settings_url", settingsUrl)
                .withCompletionListener(new InitializationListener(this))
                .initialize(application);
    }

    protected void print(String event) {
        System.out.println("Unity " + event);
    }

    /**
     * The error and consent values are printed exactly as received.
     */
    @Override public void onCASInitialized(String error, boolean consent) { print("onCASInitialized error=" + error + " consent=" + consent); }
}
