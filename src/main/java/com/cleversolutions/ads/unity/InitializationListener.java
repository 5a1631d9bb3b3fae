package com.cleversolutions.ads.unity;

import com.cleversolutions.ads.InitialConfiguration;

/**
 * Turns a manager's initialization result into a CallbackTask post, so Unity receives it on the
 * single callback thread.
 */
final class InitializationListener implements com.cleversolutions.ads.InitializationListener {

    final CASInitCallback callback;

    InitializationListener(CASInitCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCASInitialized(InitialConfiguration config) {
        // Only the error and the consent flag reach Unity; the rest of the configuration is not
        // passed on.
        CallbackTask.postInit(callback, config.getError(), config.isConsentRequired());
    }
}
