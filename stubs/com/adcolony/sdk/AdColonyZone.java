// Stand-in for the AdColony SDK (not the real SDK): only what the adapters call, written from their calls.
package com.adcolony.sdk;

/** Zone type 1 is a banner zone; the stand-in's fullscreen zones have type 0 and give rewards. */
public class AdColonyZone {
    private final String zoneId;
    private final int zoneType;
    private final boolean valid;

    AdColonyZone(String zoneId, int zoneType, boolean valid) {
        this.zoneId = zoneId;
        this.zoneType = zoneType;
        this.valid = valid;
    }

    public String getZoneID() {
        return zoneId;
    }

    public int getZoneType() {
        return zoneType;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Every non-banner zone rewards in this stub, unlike AdColony, where it depends on the zone.
     */
    public boolean isRewarded() {
        return zoneType != 1;
    }
}
