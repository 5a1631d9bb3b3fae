// Stand-in for the InMobi SDK (not the real SDK): only what the adapters call, written from their calls.
package com.inmobi.sdk;

public interface SdkInitializationListener {
    /** A null error means success. */
    void onInitializationComplete(Error error);
}
