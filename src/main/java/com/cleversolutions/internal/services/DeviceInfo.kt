/*
 * Collects the app and device details that ad requests use: app name and version, user agent, IP,
 * country, operator, Android and App Set IDs, advertising ID and screen class. applyRemoteData is
 * the main entry. It first takes values from server settings and then fills the rest from the
 * platform, and each loader skips its work once its field is set. Two values arrive later: the App
 * Set ID through a task success listener and the public IP through a request posted to the IO
 * handler. Readers may therefore see them as null right after the call.
 */
package com.cleversolutions.internal.services

import android.content.ContentResolver
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.security.NetworkSecurityPolicy
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Log
import android.webkit.WebSettings
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.ErrorMessages
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASUtilities
import com.cleversolutions.internal.AdSettings
import com.cleversolutions.internal.packageInfo
import com.cleversolutions.internal.toIdHash
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdClient
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.tasks.Task
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

internal class DeviceInfo {

    var appName: String? = null
        private set
    var appVersion: String? = null
        private set
    var appVersionCode: Long = 0
        private set
    var userAgent: String? = null
        private set
    var ipv4: String? = null
        private set
    var ipv6: String? = null
        private set
    var countryCode: String? = null
        private set
    var advertisingId: String? = null
        private set
    var limitAdTracking: Int = 0
        private set
    var androidId: String? = null
        private set
    var appSetId: String? = null
    var operatorName: String? = null
        private set
    var cleartextTraffic: Int = 0
        private set
    var deviceType: Int = 1 // Phone
        private set
    /**
     * Builds the hint from the current androidId; until loadAndroidId succeeds, StringBuilder
     * appends the text null in its place.
     */
    val testDeviceMessage: String
        get() = StringBuilder().append("To get test ads on this device, set \nCAS.settings.testDeviceIDs = setOf(\"")
            .append(androidId).append("\")")
            .toString()

    /**
     * Cached after the first success; on failure it stays null, so the next call tries again.
     * Uppercasing with the English locale keeps the result the same in every device language.
     */
    fun loadAndroidId(context: Context): String? {
        if (androidId == null) {
            try {
                androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    .toIdHash().uppercase(Locale.ENGLISH)
            } catch (t: Throwable) {
                ErrorLogger.e(t, ErrorMessages.build("Get Android Id", ": "), "CAS", t)
            }
        }
        return androidId
    }

    /**
     * Counts as a tablet only when the screen layout is xlarge and the density is one of the four
     * listed. An xlarge screen at any other density, or any failure, yields false.
     */
    private fun isTabletScreen(context: Context): Boolean = try {
        val metrics = context.resources.displayMetrics
        if (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
            == Configuration.SCREENLAYOUT_SIZE_XLARGE
        ) when (metrics.densityDpi) {
            DisplayMetrics.DENSITY_MEDIUM,
            DisplayMetrics.DENSITY_HIGH,
            DisplayMetrics.DENSITY_TV,
            DisplayMetrics.DENSITY_XHIGH -> true

            else -> false
        } else false
    } catch (t: Throwable) {
        ErrorLogger.e(t, ErrorMessages.build("Get Display metrics", ": "), "CAS", t)
        false
    }

    fun applyRemoteData(context: Context, remoteData: AdSettings, managerId: String) {
        remoteData.ip?.let {
            if (it.contains(':')) ipv6 = it else ipv4 = it
        }
        // The three-letter code is preferred. A two-letter code such as US is converted to USA
        // through Locale, and an unknown code throws, is logged and leaves countryCode null. An
        // empty two-letter code keeps the previous value.
        if (remoteData.countryIso3 != null) {
            countryCode = remoteData.countryIso3
        } else {
            remoteData.countryIso2?.let {
                if (it.isNotEmpty()) {
                    countryCode = try {
                        Locale("en", it).getISO3Country()
                    } catch (t: Throwable) {
                        ErrorLogger.e(t, ErrorMessages.build("Convert Country ISO code 2 to 3", ": "), "CAS", t)
                        null
                    }
                }
            }
        }
        // Set before loadAppName, so a name from the server wins, because loadAppName returns
        // early once appName is set.
        if (remoteData.appName != null) {
            appName = remoteData.appName
        }

        // Retrieve app name and version
        loadAppVersion()
        loadAppName(context, null)

        // Retrieve user agent and Android, AppSetId ID and Advertising ID
        requestAppSetId(context)
        loadUserAgent(context)
        loadAndroidId(context)
        // Filled only on GSM phones, and URL-encoded, so spaces become plus signs. Non-GSM devices
        // and failures leave it null, so later calls try again.
        if (operatorName == null) {
            operatorName = try {
                val telephony: TelephonyManager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                if (telephony.phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                    URLEncoder.encode(telephony.networkOperatorName, "UTF-8")
                } else null
            } catch (t: Throwable) {
                ErrorLogger.e(t, ErrorMessages.build("Get operator name", ": "), "CAS", t)
                null
            }
        }

        // Check HTTP Traffic status
        cleartextTraffic = try {
            // Before API 23 there is no NetworkSecurityPolicy and cleartext is always permitted, so
            // 1 is reported; a failure of the check reports 1 too.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 1
            else (if (NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted) 1 else 0)
        } catch (t: Throwable) {
            1
        }

        // Check Device screen size for type
        deviceType = if (isTabletScreen(context)) 5 else 4

        // Advertising ID are blocked for COPPA marked apps
        if (advertisingId == null) {
            // Amazon devices skip both the COPPA check and the reflective clients, and read the ID
            // straight from secure settings. On other devices a COPPA flag of 1 forces limited
            // tracking with no ID. Otherwise the Google client is tried, then the Huawei one, and
            // settings are read only if both fail. If limit_ad_tracking is missing, getInt throws
            // after the ID was read, so the ID is kept and limitAdTracking keeps its earlier
            // value.
            val isAmazon = "amazon".equals(Build.MANUFACTURER, ignoreCase = true)
                    || context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")
            if (!isAmazon && AdsCore.instance.privacySettings.coppa == 1) {
                limitAdTracking = 1
                advertisingId = null
            } else if (isAmazon || (!loadAdvertisingIdReflective(context, "com.google.android.gms")
                        && !loadAdvertisingIdReflective(context, "com.huawei.hms"))
            ) {
                try {
                    val nativeResolver: ContentResolver = context.contentResolver
                    advertisingId = Settings.Secure.getString(
                        nativeResolver,
                        "advertising_id"
                    )
                    limitAdTracking =
                        Settings.Secure.getInt(nativeResolver, "limit_ad_tracking")
                } catch (e: Throwable) {
                    Log.w("CAS", "Advertising ID is not available for this device")
                }
            }
        }

        // Runs only when neither the server nor an earlier fetch supplied an address; the result
        // is filled in later from the IO thread.
        if (ipv4 == null && ipv6 == null) {
            fetchGlobalIp()
        }
    }

    /**
     * Tries the WebView default agent, then the http.agent system property, then a fixed
     * Chrome-style string built from Build fields. The first non-null value is cached.
     */
    fun loadUserAgent(context: Context): String? {
        if (userAgent == null) {
            userAgent = try {
                WebSettings.getDefaultUserAgent(context)
            } catch (t: Throwable) {
                ErrorLogger.e(t, ErrorMessages.build("Get user agent", ": "), "CAS", t)
                null
            }
            if (userAgent == null) {
                userAgent = System.getProperty("http.agent")
            }
            if (userAgent == null) {
                userAgent = "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; " +
                        "${Build.MODEL} Build/${Build.ID}) AppleWebKit/537.36 (KHTML, like Gecko) " +
                        "Chrome/110.0.5481.153 Mobile Safari/537.36"
            }
        }
        return userAgent
    }

    // Requests the global IP address on the IO thread
    private fun fetchGlobalIp() {
        // Only the posting is guarded here; errors in the request itself are caught inside
        // fetchPublicIp.
        try {
            CASHandler.postIO {
                fetchPublicIp()
            }
        } catch (t: Throwable) {
            ErrorLogger.e(t, ErrorMessages.build("Call public API to find global IP", ": "), "CAS", t)
        }
    }

    /**
     * A passed ApplicationInfo is used in place of the context's own. With no label resource, the
     * non-localized label is used. Otherwise the label is resolved in a copy of the configuration
     * forced to English, so the name does not follow the device language.
     */
    fun loadAppName(context: Context, info: ApplicationInfo?) {
        if (appName != null) {
            return
        }
        appName = try {
            val appInfo = info ?: context.applicationInfo
            val resId = appInfo.labelRes
            if (resId == 0) {
                appInfo.nonLocalizedLabel?.toString()
            } else {
                val originalConfig = context.resources.configuration
                val forceEnConf = Configuration(originalConfig)
                forceEnConf.setLocale(Locale.ENGLISH)
                val englishCxt = context.createConfigurationContext(forceEnConf)
                englishCxt.getString(resId)
            }
        } catch (t: Throwable) {
            ErrorLogger.e(t, ErrorMessages.build("Get app name", ": "), "CAS", t)
            null
        }
    }

    /**
     * Reads the package from the application context held by AdsCore, not from a passed context.
     * The cache check is on appVersion, so a null versionName causes a re-read on every call. On
     * API 28+ longVersionCode carries the major version in its upper 32 bits, which
     * checkPrefsVersion folds into the stored version.
     */
    fun loadAppVersion() {
        if (appVersion != null) return
        try {
            val context = AdsCore.instance.contextService.context.applicationContext
            val info = context.packageInfo
            appVersion = info.versionName
            appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                info.versionCode.toLong()
            }
        } catch (t: Throwable) {
            ErrorLogger.e(t, ErrorMessages.build("Get App version", ": "), "CAS", t)
        }
    }

    /**
     * Asynchronous: appSetId is set only if the task succeeds, in the listener callback, some time
     * after this method returns.
     */
    private fun requestAppSetId(context: Context) {
        try {
            val client: AppSetIdClient = AppSet.getClient(context)
            val task: Task<AppSetIdInfo> = client.appSetIdInfo
            task.addOnSuccessListener { info ->
                appSetId = info?.id
                if (AdsCore.instance.isDebugMode) {
                    Log.d("CAS", "Apply App Set ID: $appSetId")
                }
            }
        } catch (t: Throwable) {
            ErrorLogger.e(t, ErrorMessages.build("Get AppSetID failed", ": "), "CAS", t)
        }
    }

    // Fetches the global IP address, runs on a background thread
    private fun fetchPublicIp() {
        try {
            val ip = URL("https://icanhazip.com/").readText().trim()
            if (ip.contains(':')) {
                ipv6 = ip
            } else if (ip.matches(Regex("^([0-9]+?\\.){3}([0-9]+)$"))) {
                ipv4 = ip
            } else {
                Log.w("CAS", "Invalid ip: '$ip'")
            }
        } catch (e: Throwable) {
            ErrorLogger.e(e, ErrorMessages.build("Call public API to find global IP", ": "), "CAS", e)
        }
    }

    /**
     * Loads packageName plus .ads.identifier.AdvertisingIdClient, calls its static
     * getAdvertisingIdInfo(Context), then reads isLimitAdTrackingEnabled and getId from the
     * result. Returns true only when all these calls succeed. A missing class or any thrown error
     * returns false, and limitAdTracking may already have been written by then.
     */
    private fun loadAdvertisingIdReflective(context: Context, packageName: String): Boolean {
        val client: Class<*>? =
            CASUtilities.findClass("$packageName.ads.identifier.AdvertisingIdClient")
        if (client != null) {
            try {
                val info: Any = client.getMethod("getAdvertisingIdInfo", Context::class.java)
                    .invoke(null, context)
                val clazz: Class<out Any> = info.javaClass
                limitAdTracking =
                    if (clazz.getMethod("isLimitAdTrackingEnabled").invoke(info) as Boolean) 1 else 0
                advertisingId = clazz.getMethod("getId").invoke(info) as String
                return true
            } catch (ignored: Throwable) {
            }
        }
        return false
    }
}
