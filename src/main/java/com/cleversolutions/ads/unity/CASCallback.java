package com.cleversolutions.ads.unity;

/**
 * Ad events for one Unity ad object, called one at a time on the Unity callback thread.
 * The plugin hands in its implementation.
 */
public interface CASCallback {
    void onLoaded();

    void onFailed(int error);

    /**
     * Only onOpening and onImpression carry the impression; the others carry codes or a rectangle.
     */
    void onOpening(CASBridgeImpression impression);

    void onShowFailed(int error);

    void onClicked();

    void onComplete();

    void onClosed();

    void onRect(int x, int y, int width, int height);

    void onImpression(CASBridgeImpression impression);
}
