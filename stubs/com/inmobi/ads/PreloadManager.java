// Stand-in for the InMobi SDK (not the real SDK): only what the adapters call, written from their calls.
package com.inmobi.ads;

/** preload fetches an ad and reports its bid (onAdFetchSuccessful); load then makes it ready. */
public interface PreloadManager {
    void preload();

    void load();
}
