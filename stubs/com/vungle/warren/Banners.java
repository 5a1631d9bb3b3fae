// Stand-in for the Vungle SDK (not the real SDK): only what the adapters call, written from their calls.
package com.vungle.warren;

import java.util.HashSet;

/** Banner loads answer on the main thread and fill by default; getBanner hands out a loaded banner once. */
public class Banners {
    private static final HashSet<String> loaded = new HashSet<>();

    public static void loadBanner(String placementId, String markup, BannerAdConfig config, LoadAdCallback callback) {
        Vungle.load(loaded, placementId, callback);
    }

    /** Returns null when no banner of this placement is loaded. */
    public static VungleBanner getBanner(String placementId, String markup, BannerAdConfig config,
                                         PlayAdCallback callback) {
        if (!loaded.remove(placementId)) return null;
        return new VungleBanner(Vungle.getAppContext(), placementId, config.getAdSize(), callback);
    }
}
