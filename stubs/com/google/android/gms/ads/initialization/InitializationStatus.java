// Stand-in for the Google Mobile Ads SDK (not the real SDK): only what the adapters call, written from their calls.
package com.google.android.gms.ads.initialization;

/** Initialization of the stand-in always succeeds. */
public class InitializationStatus {
}
