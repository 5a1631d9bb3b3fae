// Stand-in for the SuperAwesome (AwesomeAds) SDK (not the real SDK): only what the adapters call, written from their calls.
package tv.superawesome.sdk.publisher;

import android.content.Context;

import java.util.HashMap;

import tv.superawesome.lib.samodelspace.saad.SAAd;
import tv.superawesome.lib.samodelspace.saad.SACreative;

/**
 * Stand-in only: the loaded ads and listener of one fullscreen format. play reports adShown, then
 * adEnded (video only) and adClosed; playing a placement that is not loaded reports adFailedToShow.
 */
class SAFullscreenAds {
    private final boolean video;
    private final HashMap<Integer, SAAd> ads = new HashMap<>();
    private SAInterface listener;

    SAFullscreenAds(boolean video) {
        this.video = video;
    }

    void setListener(SAInterface listener) {
        this.listener = listener;
    }

    boolean hasAdAvailable(int placementId) {
        return ads.containsKey(placementId);
    }

    SAAd getAd(int placementId) {
        return ads.get(placementId);
    }

    void load(final int placementId) {
        final SAEvent error = AwesomeAds.takeLoadError();
        AwesomeAds.post(() -> {
            SAEvent event = error;
            if (event == null) {
                event = ads.containsKey(placementId) ? SAEvent.adAlreadyLoaded : SAEvent.adLoaded;
                SAAd ad = new SAAd();
                ad.creative = new SACreative();
                ad.creative.id = placementId * 10 + 1;
                ads.put(placementId, ad);
            }
            send(placementId, event);
        });
    }

    /**
     * Unlike the SDK, which opens a fullscreen ad, this stub shows nothing and only posts events.
     */
    void play(final int placementId, Context context) {
        if (ads.remove(placementId) == null) {
            AwesomeAds.post(() -> send(placementId, SAEvent.adFailedToShow));
            return;
        }
        AwesomeAds.post(() -> send(placementId, SAEvent.adShown));
        AwesomeAds.post(() -> {
            if (video) send(placementId, SAEvent.adEnded);
            send(placementId, SAEvent.adClosed);
        });
    }

    private void send(int placementId, SAEvent event) {
        if (listener != null) listener.onEvent(placementId, event);
    }
}
