// Stand-in for the Vungle SDK (not the real SDK): only what the adapters call, written from their calls.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface LoadAdCallback {
    void onAdLoad(String placementId);

    void onError(String placementId, VungleException exception);
}
