/*
 * Wraps one CASAppOpen ad for the Unity bridge. The constructor creates the ad from a manager and
 * registers a single UnityAdListener as its content callback. load passes that same listener as
 * the load callback, so load and show events both come back into this class's CASCallback methods,
 * where each one is printed.
 */
package com.cleversolutions.ads.unity;

import android.app.Activity;
import android.content.Context;

import com.cleversolutions.ads.CASAppOpen;
import com.cleversolutions.ads.MediationManager;

/**
 * The Unity plugin's part: an app-open ad whose load and show events reach this CASCallback
 * through a UnityAdListener, on the Unity callback thread; each event is printed.
 */
public class UnityAppOpenExample implements CASCallback {
    private final CASAppOpen appOpen;
    /**
     * Created with this object as its target, so every bridged event lands in the overrides below;
     * one instance serves both loading and showing.
     */
    private final UnityAdListener listener = new UnityAdListener(this, false);

    public UnityAppOpenExample(MediationManager manager) {
        appOpen = CASAppOpen.create(manager);
        appOpen.setContentCallback(listener);
    }

    public void load(Context context) {
        appOpen.loadAd(context, false, listener);
    }

    public void show(Activity activity) {
        appOpen.show(activity);
    }

    protected void print(String event) {
        System.out.println("Unity " + event);
    }

    @Override public void onLoaded() { print("onLoaded"); }

    @Override public void onFailed(int error) { print("onFailed " + error); }

    /**
     * The impression wraps the SDK's ad data; only its network name is printed.
     */
    @Override public void onOpening(CASBridgeImpression impression) { print("onOpening " + impression.getImpression().getNetwork()); }

    @Override public void onShowFailed(int error) { print("onShowFailed " + error); }

    @Override public void onClicked() { print("onClicked"); }

    @Override public void onComplete() { print("onComplete"); }

    @Override public void onClosed() { print("onClosed"); }

    /**
     * The rectangle is not used; only the event name is printed.
     */
    @Override public void onRect(int x, int y, int width, int height) { print("onRect"); }

    @Override public void onImpression(CASBridgeImpression impression) { print("onImpression cpm=" + impression.getImpression().getCpm()); }
}
