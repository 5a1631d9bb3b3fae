/*
 * Keeps SDK state in one private preferences file: which banner sizes and ad formats the app has
 * used, optional boolean flags and cache timestamps. Each save first runs checkPrefsVersion on its
 * editor. When the app's version code differs from the stored one, that call queues removal of the
 * cached settings, so a save writes a fresh mask instead of merging with old bits. Within one app
 * version the masks only grow, through bitwise OR.
 */
package com.cleversolutions.internal.services

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.ErrorMessages

/**
 * Every helper below works on this single file, opened in private mode so that only this app can
 * read it.
 */
internal fun Context.getAdPreferences(): SharedPreferences = getSharedPreferences(
    "com.cleversolutions.ads.file",
    Context.MODE_PRIVATE
)

private const val PREF_BANNER_SIZE = "using_banner_size" // Int
/**
 * Returns true when stored values may be merged, and false when the caller must write fresh ones.
 * It only queues edits, so the caller must apply the editor. Once markInitialized has run in the
 * process, it returns true without reading prefs. On API 28+ the upper 32 bits of the long version
 * code are added to the lower ones, so major 1 with code 5 gives 6. A stored -1 (absent) or 0
 * skips the clearing and only records the version.
 */
internal fun SharedPreferences.Editor.checkPrefsVersion(prefs: SharedPreferences): Boolean {
    if (AdsCore.instance.isInitialized) {
        return true
    }
    AdsCore.instance.markInitialized()
    AdsCore.instance.deviceInfo.loadAppVersion()
    var version = AdsCore.instance.deviceInfo.appVersionCode.toInt()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        version += (AdsCore.instance.deviceInfo.appVersionCode shr 32).toInt()
    }
    val lastVersion: Int = prefs.getInt("prefs_version", -1)
    if (lastVersion > 0) {
        if (lastVersion == version) {
            return true
        }
        // Clear all for update config version
        remove(PREF_BANNER_SIZE)
        remove("using_ad_formats")
        remove("pref_collect_analytics")
        remove("pref_load_mode")
        remove("pref_inter_interval")
        remove("pref_banner_refresh")
        remove("pref_allow_inter_for_rew")
    }
    putInt("prefs_version", version)
    return false
}

internal fun SharedPreferences.saveBannerSize(size: AdSize) {
    try {
        val simple = size.findClosestSize()
        // Encodes the size as flags. An inline size closest to LEADERBOARD gives 32 or 2 = 34, and
        // an adaptive size with no close match gives 8.
        var bits = when {
            size.isAdaptive() -> 8
            size.isInline() -> if (simple != null) 32 else 48
            else -> 0
        }
        bits = bits or when (simple) {
            AdSize.BANNER -> 1
            AdSize.LEADERBOARD -> 2
            AdSize.MEDIUM_RECTANGLE -> 4
            else -> 0
        }
        val editor: SharedPreferences.Editor = edit()
        if (editor.checkPrefsVersion(this)) {
            val prev = getInt(PREF_BANNER_SIZE, 0)
            // If every new bit is already stored, there is nothing to write and the editor is
            // dropped without being applied.
            if (prev or bits == prev)
                return
            bits = bits or prev
        }
        editor.putInt(PREF_BANNER_SIZE, bits)
        editor.apply()
    } catch (t: Throwable) {
        ErrorLogger.e(t, ErrorMessages.build("Save banner size", ": "), "CAS", t)
    }
}

/**
 * Save used Ad Format to [SharedPreferences]
 * @return the combined value of saved and given formats.
 */
internal fun SharedPreferences.saveUsedFormats(format: Int): Int {
    try {
        val editor: SharedPreferences.Editor = edit()
        if (editor.checkPrefsVersion(this)) {
            val prevFormats = getInt("using_ad_formats", 0)
            if (prevFormats or format == prevFormats)
                return prevFormats
            val newFormats = format or prevFormats
            editor.putInt("using_ad_formats", newFormats)
            editor.apply()
            return newFormats
        }
        editor.putInt("using_ad_formats", format)
        editor.apply()
    } catch (t: Throwable) {
        ErrorLogger.e(t, ErrorMessages.build("Save used formats", ": "), "CAS", t)
    }
    return format
}

/**
 * A null value reads back the stored flag, or null if it was never stored. A non-null value is
 * queued on the editor, which the caller must apply, and is then returned.
 */
internal fun SharedPreferences.Editor.syncBoolean(prefs: SharedPreferences, key: String, value: Boolean?): Boolean? {
    return when {
        value == null -> if (prefs.contains(key)) prefs.getBoolean(key, false) else null
        else -> {
            putBoolean(key, value)
            value
        }
    }
}

/**
 * Expects epoch milliseconds stored as a string; a missing, empty or unparsable value counts as
 * expired. With hours = 24 the limit is 86,400,000 ms after the stored time.
 */
internal fun SharedPreferences.isCacheExpired(key: String, hours: Long): Boolean {
    val timeString = getString(key, null)
    if (timeString.isNullOrEmpty()) {
        return true
    }
    return try {
        val storeTime = timeString.toLong()
        System.currentTimeMillis() > storeTime + hours * 3600000L
    } catch (e: Throwable) {
        true
    }
}

/** The functions above under the object name that callers use. */
internal object AdPreferences {
    fun getAdPreferences(context: Context) = context.getAdPreferences()

    fun checkPrefsVersion(editor: SharedPreferences.Editor, prefs: SharedPreferences) =
        editor.checkPrefsVersion(prefs)

    fun syncBoolean(editor: SharedPreferences.Editor, prefs: SharedPreferences, key: String, value: Boolean?) =
        editor.syncBoolean(prefs, key, value)

    fun saveBannerSize(prefs: SharedPreferences, size: AdSize) = prefs.saveBannerSize(size)

    fun saveUsedFormats(prefs: SharedPreferences, format: Int) = prefs.saveUsedFormats(format)
}
