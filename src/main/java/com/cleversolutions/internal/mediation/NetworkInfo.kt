/*
 * Holds one mediation network entry that Gson fills from the keys net, label, settings and lvl,
 * and exposes it through MediationInfo. Identity uses net and label only, so equals, hashCode and
 * getIdentifier agree, while settings and lvl are ignored.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationSettings
import com.google.gson.annotations.SerializedName
import org.json.JSONException

class NetworkInfo(
        @SerializedName("net") private var net: String = "",
        @SerializedName("label") private var label: String = "",
        @SerializedName("settings") private var settings: String = "",
        @SerializedName("lvl") private var lvl: Int = 0) : MediationInfo {

    override fun getIdentifier(): String {
        // For example, net "alpha" with label "b" gives "alpha_b", and an empty label gives just
        // "alpha".
        return if (label.isEmpty()) net else net + "_" + label
    }

    override fun getNet(): String {
        return net
    }

    override fun getSettings(): String {
        return settings
    }

    @Throws(JSONException::class)
    override fun readSettings(): MediationSettings {
        // Parses the raw settings string anew on each call, and the declared JSONException passes
        // to the caller.
        return MediationSettings(settings)
    }

    override fun getLvl(): Int {
        return lvl
    }

    override fun getLabel(): String {
        return label
    }

    override fun toString(): String {
        return if (settings.isEmpty())
            "${getIdentifier()} with no data"
        else "${getIdentifier()} with $settings"
    }

    override fun equals(other: Any?): Boolean {
        return other is NetworkInfo && net == other.net && label == other.label
    }

    override fun hashCode(): Int {
        var result = net.hashCode()
        result = 31 * result + label.hashCode()
        return result
    }
}
