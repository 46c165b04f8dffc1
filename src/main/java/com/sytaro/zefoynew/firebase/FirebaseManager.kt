/*
 * Wraps Firebase Analytics, Remote Config and Crashlytics behind one instance per process, created
 * through getInstance and holding the application context. Construction runs setup in a fixed
 * order: it enables analytics and sets user properties, applies Remote Config settings and in-app
 * defaults and starts an asynchronous fetch-and-activate, then enables Crashlytics and sets a user
 * id. The typed getters read the activated Remote Config values on every access.
 * fetchRemoteConfigAndSave also copies a subset of those values into the "remote_config_cache"
 * SharedPreferences file, which getRemoteConfigFromPreferences reads back with its own fallbacks.
 * The logging helpers turn their parameters into Bundles and pass them to Analytics or
 * Crashlytics.
 */
package com.sytaro.zefoynew.firebase

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings

/**
 * The constructor is private, so instances come only from getInstance, which always passes the
 * application context.
 */
class FirebaseManager private constructor(private val context: Context) {
    /**
     * Each SDK handle is resolved on first use. Because these delegates are declared before the
     * init block, they already exist when initializeFirebase touches all three during
     * construction.
     */
    private val analytics: FirebaseAnalytics by lazy { Firebase.analytics }
    private val remoteConfig: FirebaseRemoteConfig by lazy { Firebase.remoteConfig }
    private val crashlytics: FirebaseCrashlytics by lazy { FirebaseCrashlytics.getInstance() }
    /**
     * Returns "1.0" when the package has no versionName, and "unknown" when the package lookup
     * throws.
     */
    private fun getAppVersion(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: "1.0"
        } catch (e: Exception) {
            "unknown"
        }
    }

    /**
     * Reads the manifest's debuggable flag. initializeRemoteConfig uses it to choose the minimum
     * fetch interval.
     */
    private fun isDebugBuild(): Boolean {
        return (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    init {
        initializeFirebase()
    }

    /**
     * The order is analytics, then Remote Config, then Crashlytics. The Remote Config fetch is
     * asynchronous, so it may still be running after the success log below.
     */
    private fun initializeFirebase() {
        Log.d(TAG, "Initializing Firebase services...")
        // Initialize Analytics
        initializeAnalytics()
        // Initialize Remote Config
        initializeRemoteConfig()
        // Initialize Crashlytics
        initializeCrashlytics()
        Log.d(TAG, "Firebase services initialized successfully")
    }

    private fun initializeAnalytics() {
        // Collection is switched on at every construction, whatever the enable_analytics Remote
        // Config value is.
        analytics.setAnalyticsCollectionEnabled(true)
        // Set user properties
        analytics.setUserProperty("app_version", getAppVersion())
        analytics.setUserProperty("device_type", "android")
            Log.d(TAG, "Firebase Analytics initialized")
    }

    private fun initializeRemoteConfig() {
        val configSettings = remoteConfigSettings {
            // Debuggable builds use 0, so every fetch goes to the server. Other builds use 3600
            // seconds, so a fetch within an hour of the last successful one is answered from
            // cache.
            minimumFetchIntervalInSeconds = if (isDebugBuild()) 0 else DEFAULT_CACHE_TIMEOUT
        }
        // Neither this Task nor the defaults Task is awaited before fetchRemoteConfig is called.
        remoteConfig.setConfigSettingsAsync(configSettings)
        // Set default values
        val defaults = mapOf<String, Any>(
            // Auth + Zefoy config
            "auth_url" to "",
            "auth_last_refresh_key" to "auth_last_refresh",
            "auth_refresh" to DateUtils.DAY_IN_MILLIS,
            "app_check_fallback_enabled" to false,
            "boosterv3" to "",
            "freer2" to "",
            "zefoy2" to "",

            // Shared announcement fields
            "announcement" to false,
            "announcement_button_action" to "",
            "announcement_button_text" to "",
            "announcement_button_url" to "",
            "announcement_id" to 0L,
            "announcement_message" to "",
            "announcement_title" to ""
        )
        // Getters return these defaults until a fetched value is activated. Keys missing from this
        // map, such as webview_user_agent, show_pro_features, cache_timeout_seconds and
        // enable_analytics, fall back to the Remote Config static defaults: "" for strings, 0 for
        // longs and false for booleans.
        remoteConfig.setDefaultsAsync(defaults)
        // Fetch remote config values
        fetchRemoteConfig()
            Log.d(TAG, "Firebase Remote Config initialized")
    }

    private fun initializeCrashlytics() {
        crashlytics.setCrashlyticsCollectionEnabled(true)
        // The id is "user_" followed by the epoch milliseconds at construction, so it changes with
        // each new process. setCrashlyticsUserId can replace it later.
        crashlytics.setUserId("user_${System.currentTimeMillis()}")
            Log.d(TAG, "Firebase Crashlytics initialized")
    }

    /**
     * Fetch and activate remote config values from Firebase, logging the outcome
     */
    fun fetchRemoteConfig() {
        // The listener only logs. task.result is true when newly fetched values were activated and
        // false when the active values were already current.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d(TAG, "Remote config fetch successful. Updated: ${task.result}")
                } else {
                    Log.w(TAG, "Remote config fetch failed", task.exception)
                }
            }
    }

    /**
     * Fetch remote config, cache the values in SharedPreferences
     * and report success or failure to [onComplete]
     */
    fun fetchRemoteConfigAndSave(onComplete: (Boolean) -> Unit) {
        // The callback runs once, when the fetch Task completes. On success the values are first
        // saved to preferences and an event is logged. Save errors are caught inside
        // saveRemoteConfigToPreferences, so onComplete(true) is still delivered after a failed
        // save.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val updated = task.result
                    Log.d(TAG, "Remote config fetch successful. Updated: $updated")

                    // Save all remote config values to SharedPreferences for easy access
                    saveRemoteConfigToPreferences()

                    logEvent("remote_config_fetched", mapOf(
                        "success" to true,
                        "updated" to updated,
                        "timestamp" to System.currentTimeMillis()
                    ))
                    onComplete(true)
                } else {
                    Log.w(TAG, "Remote config fetch failed", task.exception)
                    logEvent("remote_config_fetched", mapOf(
                        "success" to false,
                        "error" to (task.exception?.message ?: "unknown"),
                        "timestamp" to System.currentTimeMillis()
                    ))
                    onComplete(false)
                }
            }
    }

    /**
     * These properties hold nothing themselves; each read queries the currently activated Remote
     * Config value.
     */
    val authLastRefreshKey: String
        get() = getRemoteConfigString("auth_last_refresh_key")
    val authRefresh: Long
        get() = getRemoteConfigLong("auth_refresh")
    val authUrl: String
        get() = getRemoteConfigString("auth_url")

    /**
     * Save the main remote config values to SharedPreferences for fast access,
     * together with the time of the save
     */
    private fun saveRemoteConfigToPreferences() {
        // getRemoteConfigFromPreferences uses the same file name and keys, so a rename here must
        // be made there too.
        val prefs = context.getSharedPreferences("remote_config_cache", Context.MODE_PRIVATE)
        val editor = prefs.edit()

        // Any exception from the puts or the event logging is reported to Crashlytics and then
        // swallowed.
        try {
            // Save the remote config values
            editor.putString("auth_url", authUrl)
            editor.putString("auth_last_refresh_key", authLastRefreshKey)
            editor.putLong("auth_refresh", authRefresh)
            editor.putBoolean("app_check_fallback_enabled", getRemoteConfigBoolean("app_check_fallback_enabled"))
            editor.putString("boosterv3", boosterV3)
            editor.putString("freer2", freer2)
            editor.putString("zefoy2", zefoy2)
            editor.putString("webview_user_agent", webViewUserAgent)
            editor.putBoolean("show_pro_features", shouldShowProFeatures())
            // cache_timeout_seconds has no in-app default, so 0 is stored unless the server
            // supplies a value. The 3600 fallback on read-back only applies when this key was
            // never written.
            editor.putLong("cache_timeout_seconds", cacheTimeout)

            // Save timestamp for cache management
            editor.putLong("last_fetch_timestamp", System.currentTimeMillis())

            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply()
            Log.d(TAG, "Remote config values saved to preferences")

            // Track the sizes of the cached values
            logEvent("remote_config_saved_to_preferences", mapOf(
                "auth_url_length" to authUrl.length,
                "boosterv3_length" to boosterV3.length,
                "freer2_length" to freer2.length,
                "zefoy2_length" to zefoy2.length,
                "timestamp" to System.currentTimeMillis()
            ))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save remote config to preferences", e)
            logException(e, "Failed to save remote config to preferences")
        }
    }

    /**
     * With no fetched or default value for the key, these return the static defaults: false, 0 or
     * "".
     */
    fun getRemoteConfigBoolean(key: String): Boolean = remoteConfig.getBoolean(key)
    fun getRemoteConfigLong(key: String): Long = remoteConfig.getLong(key)

    fun getRemoteConfigString(key: String): String = remoteConfig.getString(key)
    val announcementButtonAction: String
        get() = getRemoteConfigString("announcement_button_action")
    val announcementButtonText: String
        get() = getRemoteConfigString("announcement_button_text")
    val announcementButtonUrl: String
        get() = getRemoteConfigString("announcement_button_url")
    /**
     * Defaults to 0L until the server supplies an id.
     */
    val announcementId: Long
        get() = getRemoteConfigLong("announcement_id")

    val announcementMessage: String
        get() = getRemoteConfigString("announcement_message")
    val announcementTitle: String
        get() = getRemoteConfigString("announcement_title")
    val boosterV3: String
        get() = getRemoteConfigString("boosterv3")
    val cacheTimeout: Long
        get() = getRemoteConfigLong("cache_timeout_seconds")
    val freer2: String
        get() = getRemoteConfigString("freer2")
        

    /**
     * enable_analytics has no in-app default, so this is false unless the server provides it.
     */
    val isAnalyticsEnabled: Boolean
        get() = getRemoteConfigBoolean("enable_analytics")

    // Remote announcements
    val isAnnouncementEnabled: Boolean
        get() = getRemoteConfigBoolean("announcement")

    /**
     * Log app open event
     */
    fun logAppOpen() {
        // Sends the predefined app_open event with no parameters.
        analytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, null)
            }

    // Analytics Methods
    /**
     * Log custom analytics event with flexible parameter types
     * Handles String, Long, Double, Int, Float and Boolean types;
     * any other value is stored as its string form
     */
    fun logEvent(eventName: String, parameters: Map<String, Any> = emptyMap()) {
        // Int values are widened to Long and Float values to Double. For example, "count" to 3 is
        // stored as the long 3, and a List value is stored as its toString text.
        val firebaseParams = Bundle().apply {
            parameters.forEach { (key, value) ->
                when (value) {
                    is String -> putString(key, value)
                    is Long -> putLong(key, value)
                    is Double -> putDouble(key, value)
                    is Int -> putLong(key, value.toLong())
                    is Float -> putDouble(key, value.toDouble())
                    is Boolean -> putBoolean(key, value)
                    else -> putString(key, value.toString())
                }
            }
        }

        analytics.logEvent(eventName, firebaseParams)
            Log.d(TAG, "Analytics event logged: $eventName")
    }

    /**
     * Log exception to Firebase Crashlytics
     * Adds custom message context if provided before logging exception
     */
    fun logException(exception: Throwable, message: String? = null) {
        // The message is written to the Crashlytics log before the exception is recorded, so it
        // appears with that non-fatal report.
        message?.let { crashlytics.log(it) }
        crashlytics.recordException(exception)
            Log.w(TAG, "Exception logged to Crashlytics: ${exception.message}")
    }

    /**
     * Log screen view event
     */
    fun logScreenView(screenName: String, screenClass: String) {
        // Uses the predefined screen_view event with its standard screen name and class
        // parameters.
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
            putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass)
        }
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)
    }

    /**
     * Log WebView navigation specific events
     * Custom events for tracking WebView-specific analytics
     */
    fun logWebViewNavigation(url: String, source: String = "navigation") {
        // The full URL is sent as a parameter, along with the time of the call in epoch
        // milliseconds.
        logEvent("webview_navigation", mapOf(
            "url" to url,
            "source" to source,
            "timestamp" to System.currentTimeMillis()
        ))
    }

    /**
     * Log a WebView loading error for the given URL
     */
    fun logNetworkError(url: String, error: String) {
        // Uses the same parameter conversion as logEvent, so all three values arrive as a string,
        // a string and a long.
        logEvent("network_error", mapOf(
            "url" to url,
            "error" to error,
            "timestamp" to System.currentTimeMillis()
        ))
    }

    /**
     * Set Crashlytics custom keys
     * Enhance crash reports with custom context information
     */
    fun setCrashlyticsKey(key: String, value: String) {
        // Custom keys are attached to later crash and non-fatal reports from this process.
        crashlytics.setCustomKey(key, value)
    }

    // Crashlytics Methods
    /**
     * Set Crashlytics user identifier
     */
    fun setCrashlyticsUserId(userId: String) {
        // Replaces the time-based id set during initializeCrashlytics.
        crashlytics.setUserId(userId)
    }

    val webViewUserAgent: String
        get() = getRemoteConfigString("webview_user_agent")

    // Helper methods for common remote config values

    val zefoy2: String
        get() = getRemoteConfigString("zefoy2")
    /**
     * show_pro_features has no in-app default, so this returns false until the server sets it.
     */
    fun shouldShowProFeatures(): Boolean {
        return getRemoteConfigBoolean("show_pro_features")
    }

    /**
     * Reads only the preferences cache, never Remote Config, so it returns whatever the last
     * successful save stored. The auth fallbacks repeat the in-app defaults, and
     * webview_user_agent falls back to "Chrome Mobile".
     */
    fun getRemoteConfigFromPreferences(): Map<String, Any> {
        val prefs = context.getSharedPreferences("remote_config_cache", Context.MODE_PRIVATE)
        return mapOf(
            "auth_url" to (prefs.getString("auth_url", "") ?: ""),
            "auth_last_refresh_key" to (prefs.getString("auth_last_refresh_key", "auth_last_refresh") ?: "auth_last_refresh"),
            "auth_refresh" to prefs.getLong("auth_refresh", DateUtils.DAY_IN_MILLIS),
            "boosterv3" to (prefs.getString("boosterv3", "") ?: ""),
            "freer2" to (prefs.getString("freer2", "") ?: ""),
            "zefoy2" to (prefs.getString("zefoy2", "") ?: ""),
            "webview_user_agent" to (prefs.getString("webview_user_agent", DEFAULT_WEBVIEW_USER_AGENT) ?: DEFAULT_WEBVIEW_USER_AGENT),
            "show_pro_features" to prefs.getBoolean("show_pro_features", false),
            "cache_timeout_seconds" to prefs.getLong("cache_timeout_seconds", DEFAULT_CACHE_TIMEOUT),
            "last_fetch_timestamp" to prefs.getLong("last_fetch_timestamp", 0L)
        )
    }

    companion object {
        /**
         * The value is in seconds. It is used as the release-build fetch interval and as the
         * preferences fallback.
         */
        private const val DEFAULT_CACHE_TIMEOUT = 3600L
        private const val DEFAULT_WEBVIEW_USER_AGENT = "Chrome Mobile"
        private const val TAG = "FirebaseManager"

        
        @Volatile
        private var INSTANCE: FirebaseManager? = null

        fun getInstance(context: Context): FirebaseManager {
            return INSTANCE ?: synchronized(this) {
                // Only the first caller's context is used. Later calls ignore their argument, and
                // keeping the application context means no Activity is held by the singleton.
                INSTANCE ?: FirebaseManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    }
