// Stand-in for the SuperAwesome (AwesomeAds) SDK (not the real SDK): only what the adapters call, written from their calls.
package tv.superawesome.sdk.publisher;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A banner: load answers adLoaded (or the test hook's event); play shows a solid-colour
 * placeholder filling the banner's own layout size and reports adShown.
 */
public class SABannerAd extends FrameLayout {
    private SAInterface listener;
    private int placementId;
    private boolean loaded;
    private boolean playPending;

    public SABannerAd(Context context) {
        super(context);
    }

    public void setListener(SAInterface listener) {
        this.listener = listener;
    }

    /**
     * Empty here; AwesomeAds serves test ads when test mode is on.
     */
    public void setTestMode(boolean testMode) {
    }

    public void setColorTransparent() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void load(final int placementId) {
        this.placementId = placementId;
        loaded = false;
        playPending = false;
        final SAEvent error = AwesomeAds.takeLoadError();
        AwesomeAds.post(() -> {
            loaded = error == null;
            send(loaded ? SAEvent.adLoaded : error);
            if (loaded && playPending) show();
        });
    }

    /** Plays the loaded ad; called while the load is still pending, it plays once the ad has loaded. */
    public void play(Context context) {
        if (loaded) show();
        else playPending = true;
    }

    private void show() {
        loaded = false;
        playPending = false;
        removeAllViews();
        View placeholder = new View(getContext());
        placeholder.setBackgroundColor(Color.LTGRAY);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        AwesomeAds.post(() -> send(SAEvent.adShown));
    }

    public void close() {
        loaded = false;
        playPending = false;
        listener = null;
        removeAllViews();
    }

    private void send(SAEvent event) {
        if (listener != null) listener.onEvent(placementId, event);
    }
}
