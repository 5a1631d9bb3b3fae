// Stand-in for the AdColony SDK (not the real SDK): only what the adapters call, written from their calls.
package com.adcolony.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

/** A filled banner: a solid-colour placeholder of the requested size. */
public class AdColonyAdView extends FrameLayout {
    private final String zoneId;

    AdColonyAdView(Context context, String zoneId, AdColonyAdSize size) {
        super(context);
        this.zoneId = zoneId;
        float density = context.getResources().getDisplayMetrics().density;
        View placeholder = new View(context);
        placeholder.setBackgroundColor(Color.LTGRAY);
        addView(placeholder, new LayoutParams(Math.round(size.getWidth() * density),
                Math.round(size.getHeight() * density)));
    }

    public String getZoneId() {
        return zoneId;
    }

    public void destroy() {
        removeAllViews();
    }
}
