package com.cleversolutions.ads.mediation

import org.json.JSONObject

/**
 * The settings JSON of a network entry.
 */
class MediationSettings(json: String) : JSONObject(json)
