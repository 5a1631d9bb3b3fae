package com.cleversolutions.ads.mediation;

import org.json.JSONException;

/**
 * One network entry of the loaded settings: network name, label, its settings JSON and priority
 * level.
 */
public interface MediationInfo {
    String getIdentifier();

    String getNet();

    String getSettings();

    /**
     * Throws JSONException when the settings text is not valid JSON.
     */
    MediationSettings readSettings() throws JSONException;

    int getLvl();

    String getLabel();
}
