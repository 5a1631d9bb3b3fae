package com.cleversolutions.internal

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.impl.MediationManagerImpl
import com.cleversolutions.internal.services.AdsCore
import com.cleversolutions.internal.services.getAdPreferences
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Loads the [AdSettings] of a manager from the settings endpoint:
 * `<base>/<casId>.json?formats=<flags>&sdk=<version>[&framework=<name>&frameworkVersion=<version>]`,
 * where `<base>` is the mediation extra [KEY_ENDPOINT] or [DEFAULT_ENDPOINT].
 * The answer is stored for [AdSettings.ConfigLoader] and handed to the manager; without an answer
 * the manager's listeners are told "No connection".
 */
internal class RemoteSettingsLoader(
    private val context: Context,
    private val manager: MediationManagerImpl,
    private val enabledFlags: Int,
    private val frameworkName: String?,
    private val frameworkVersion: String?
) : Runnable, Callback {

    override fun run() {
        try {
            // The mediation extra, when set, replaces the default base address.
            val base = AdsCore.getMetadata(KEY_ENDPOINT) ?: DEFAULT_ENDPOINT
            // A malformed base makes HttpUrl.get throw; the catch below reports that as a failed
            // load. addPathSegment escapes the id, so a slash in it stays inside one segment.
            val url = HttpUrl.get(base).newBuilder()
                .addPathSegment(manager.managerID + ".json")
                .addQueryParameter("formats", enabledFlags.toString())
                .addQueryParameter("sdk", CAS.getSDKVersion())
            if (frameworkName != null) {
                // With a null frameworkVersion, OkHttp adds the name with no value.
                url.addQueryParameter("framework", frameworkName)
                    .addQueryParameter("frameworkVersion", frameworkVersion)
            }
            val request = Request.Builder().url(url.build()).build()
            // OkHttp calls onResponse or onFailure on its own threads, not the main thread.
            AdsCore.httpClient.newCall(request).enqueue(this)
        } catch (e: Throwable) {
            // No call exists yet, so onFailure gets null.
            onFailure(null, IOException(e))
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path, including the early return on an HTTP error.
        val json = response.use {
            if (!it.isSuccessful) {
                onFailure(call, IOException("HTTP " + it.code()))
                return
            }
            it.body()?.string()
        }
        val settings = try {
            // A null or empty body makes Gson return null, and that is reported as invalid
            // settings.
            Gson().fromJson(json, AdSettings::class.java)
        } catch (e: Throwable) {
            null
        }
        if (settings == null) {
            onFailure(call, IOException("Invalid settings"))
            return
        }
        settings.isValid = true
        // Only JSON that parsed is stored, so a bad answer never replaces the stored settings.
        // json is non-null here because null JSON returns earlier.
        save(context, manager.managerID, json!!)
        // The manager gets the settings on the library's handler thread, not the network thread.
        CASHandler.post { manager.onSettingsLoaded(settings) }
    }

    override fun onFailure(call: Call?, e: IOException) {
        Log.e("CAS", "Load Remote Settings failed: $e")
        // A failure leaves any stored settings untouched.
        CASHandler.main(manager.MediationTask(MediationManagerImpl.NOT_COMPLETED_INIT))
    }

    companion object {
        /** Mediation extra with the base address of the settings endpoint. */
        const val KEY_ENDPOINT = "cas_settings_url"
        const val DEFAULT_ENDPOINT = "https://settings.example/cas"
        /** Preference keys of the stored settings JSON and of its store time, per manager id. */
        const val KEY_SETTINGS = "cas_settings_"
        /**
         * Both keys get the manager id appended, so each manager keeps its own copy.
         */
        const val KEY_SETTINGS_TIME = "cas_settings_time_"

        /** Stores the settings JSON of [casId] with the current time. */
        fun save(context: Context, casId: String, json: String) {
            try {
                context.getAdPreferences().edit()
                    .putString(KEY_SETTINGS + casId, json)
                    .putString(KEY_SETTINGS_TIME + casId, System.currentTimeMillis().toString())
                    .apply()
            } catch (e: Throwable) {
                Log.e("CAS", "Save Remote Settings failed: $e")
            }
        }
    }
}
