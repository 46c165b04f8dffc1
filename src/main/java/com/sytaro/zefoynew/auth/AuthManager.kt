/*
 * Gets an auth ticket from a server whose URL comes from PreferencesManager, and skips the request
 * while a stored last-refresh time is still inside the configured interval. requestTicket first
 * resolves the Firebase Installation ID into userInstallationId. It then either reports success
 * with null, or fetches an App Check token and hands it to sendAuthRequest, which POSTs device ID,
 * installation ID and app version as JSON and passes the asynchronous reply to MultiCallback.
 * Cached values live in the private "auth_cache" SharedPreferences: the refresh time under a key
 * from PreferencesManager, plus the ticket URL and its storage time. An App Check failure clears
 * the refresh time, then either sends the request without a token when the fallback flag is on, or
 * marks AuthStateManager as failed.
 */
package com.sytaro.zefoynew.auth

import android.content.Context
import android.provider.Settings
import android.text.format.DateUtils
import android.util.Log
import androidx.core.content.edit
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.installations.FirebaseInstallations
import com.sytaro.zefoynew.data.preferences.PreferencesManager
import com.sytaro.zefoynew.firebase.FirebaseManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import callback.AuthCallback
import app.support.MultiCallback
import java.util.concurrent.TimeUnit

/**
 * Each instance has its own OkHttpClient and userInstallationId, so the ID stored by requestTicket
 * is only seen by sendAuthRequest calls on the same instance.
 */
class AuthManager(private val context: Context) {
    companion object {
        private const val TAG = "AuthManager"
        private const val JSON = "application/json; charset=utf-8"
    }

    private val preferencesManager = PreferencesManager(context)
    val firebaseManager = FirebaseManager.getInstance(context)

    /**
     * Connect, read and write each time out after 15 seconds; a timeout surfaces through the
     * enqueued callback, not the catch block in sendAuthRequest.
     */
    private val httpClient =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()

    // Firebase Installation ID, sent as user_id
    private var userInstallationId = ""

    private fun getAppVersion(): String =
        try {
            // A null versionName becomes the text "null" through toString; only a thrown
            // exception, such as a missing package, yields "unknown".
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.toString()
        } catch (e: Exception) {
            "unknown"
        }
    /**
     * The interval is in milliseconds, because shouldSkipAuthRefresh compares it with a
     * millisecond difference and logs it divided by HOUR_IN_MILLIS.
     */
    private fun getAuthRefreshInterval(): Long {
        return preferencesManager.getAuthRefresh()
    }

    private fun getAuthUrl(): String {
        return preferencesManager.getAuthUrl()
    }

    /**
     * When the secure setting returns null, the fixed text "unknown_device" is sent instead.
     */
    private fun getDeviceId(): String {
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        ) ?: "unknown_device"
    }

    /**
     * Get the last auth refresh time from preferences
     */
    private fun getLastAuthRefreshTime(): Long {
        // A key that has never been written reads as 0, so a new key from preferences counts as
        // never refreshed and forces a request.
        val sharedPreferencesKey = preferencesManager.getAuthLastRefreshKey()
        return context.getSharedPreferences("auth_cache", Context.MODE_PRIVATE)
            .getLong(sharedPreferencesKey, 0L)
    }

    private fun logDebugInformation() {}

    /**
     * Reset auth refresh time to force authentication on next request
     */
    private fun resetAuthRefreshTime() {
        // Writes 0 instead of removing the key; shouldSkipAuthRefresh treats 0 as never refreshed,
        // so the next requestTicket always sends a request.
        val sharedPreferencesKey = preferencesManager.getAuthLastRefreshKey()
        context.getSharedPreferences("auth_cache", Context.MODE_PRIVATE)
            .edit {
                putLong(sharedPreferencesKey, 0L)
            }
        Log.d(TAG, "Reset auth refresh time")
    }

    /**
     * Reads userInstallationId, so requestTicket must set it first, otherwise an empty user_id is
     * sent; every outcome reaches the callback either here or through MultiCallback.
     */
    private fun sendAuthRequest(
        appCheckToken: String,
        callback: AuthCallback,
    ) {
        try {
            val authUrl = getAuthUrl()

            // Validate that auth URL is available
            if (authUrl.isEmpty()) {
                Log.e(TAG, "Auth URL is empty in remote config")
                firebaseManager.logEvent(
                    "auth_error",
                    mapOf(
                        "error" to "empty_auth_url",
                        "timestamp" to System.currentTimeMillis(),
                    ),
                )
                callback.onError("Auth URL not configured")
                return
            }

            val deviceId = getDeviceId()
            val appVersion = getAppVersion()

            Log.d(TAG, "Sending auth request to: $authUrl")

            val requestBody =
                JSONObject().apply {
                    put("device_id", deviceId) // Android device ID
                    put("user_id", userInstallationId) // Firebase Installation ID
                    put("app_version", appVersion) // App version
                }

            // Request.Builder.url throws for a malformed URL; the catch below turns that into
            // onError with an auth_build_error event.
            val request = Request.Builder()
                .url(authUrl)
                .addHeader("Content-Type", "application/json")
                .addHeader("X-Firebase-AppCheck", appCheckToken)
                .post(requestBody.toString().toRequestBody(JSON.toMediaType()))
                .build()

            // Only lengths of the URL and IDs go to analytics, never their values.
            firebaseManager.logEvent(
                "auth_request_sent",
                mapOf(
                    "auth_url_length" to authUrl.length,
                    "device_id_length" to deviceId.length,
                    "user_id_length" to userInstallationId.length,
                    "app_version" to appVersion,
                    "timestamp" to System.currentTimeMillis(),
                ),
            )

            // enqueue returns at once; the response or failure is handled later on an OkHttp
            // thread by MultiCallback, which also receives this instance.
            httpClient.newCall(request).enqueue(MultiCallback(this, callback))
        } catch (e: Exception) {
            Log.e(TAG, "Auth request build error: ${e.message}")
            firebaseManager.logEvent(
                "auth_build_error",
                mapOf(
                    "error_message" to (e.message ?: "unknown"),
                    "error_type" to e.javaClass.simpleName,
                    "timestamp" to System.currentTimeMillis(),
                ),
            )
            callback.onError("Auth build error: ${e.message}")
        }
    }

    /**
     * Example: last refresh 1,000,000, interval 3,600,000, now 2,000,000 gives 1,000,000 <
     * 3,600,000, so it skips; at now 5,000,000 it does not.
     */
    private fun shouldSkipAuthRefresh(): Boolean {
        val lastRefresh = getLastAuthRefreshTime()
        val refreshInterval = getAuthRefreshInterval()
        val currentTime = System.currentTimeMillis()
        val timeSinceLastRefresh = currentTime - lastRefresh

        Log.d(TAG, "Auth refresh check:")
        Log.d(TAG, "  Last refresh: $lastRefresh")
        Log.d(TAG, "  Current time: $currentTime")
        Log.d(
            TAG,
            "  Time since last: ${timeSinceLastRefresh}ms (${
                timeSinceLastRefresh / DateUtils.MINUTE_IN_MILLIS
            } minutes)",
        )
        Log.d(TAG, "  Refresh interval: ${refreshInterval}ms (${refreshInterval / DateUtils.HOUR_IN_MILLIS} hours)")
        Log.d(TAG, "  Should skip: ${lastRefresh > 0 && timeSinceLastRefresh < refreshInterval}")

        // A stored time of 0 never skips; a stored time later than now gives a negative
        // difference, which is below any positive interval and so skips.
        return lastRefresh > 0 && timeSinceLastRefresh < refreshInterval
    }

    /**
     * Store the ticket URL together with the time it was stored
     */
    fun storeTicketUrl(ticketUrl: String) {
        // The androidx edit extension applies asynchronously by default, so the URL and its
        // timestamp are written together but not synchronously.
        context.getSharedPreferences("auth_cache", Context.MODE_PRIVATE).edit {
            putString("ticket_url", ticketUrl)
            putLong("ticket_url_timestamp", System.currentTimeMillis())
        }

        // Only the first 50 characters go to the log.
        Log.d(TAG, "Stored ticket URL: ${ticketUrl.take(50)}...")
    }

    /**
     * Update the last auth refresh time
     */
    fun updateLastAuthRefreshTime() {
        // Shares the key with getLastAuthRefreshTime and resetAuthRefreshTime, so this timestamp
        // is what later shouldSkipAuthRefresh checks measure from.
        val sharedPreferencesKey = preferencesManager.getAuthLastRefreshKey()
        val currentTime = System.currentTimeMillis()

        context.getSharedPreferences("auth_cache", Context.MODE_PRIVATE).edit {
            putLong(sharedPreferencesKey, currentTime)
        }

        Log.d(TAG, "Updated last auth refresh time: $currentTime")
    }

    /**
     * Clear stored ticket URL
     */
    fun clearStoredTicketUrl() {
        // Removes the URL and its timestamp in one edit so they never get out of step.
        context.getSharedPreferences("auth_cache", Context.MODE_PRIVATE).edit {
            remove("ticket_url")
            remove("ticket_url_timestamp")
        }

        Log.d(TAG, "Cleared stored ticket URL")
    }

    /**
     * Get stored ticket URL
     */
    fun getStoredTicketUrl(): String? {
        // Returns null when nothing is stored; the stored timestamp is not checked here, so the
        // URL is returned however old it is.
        return context.getSharedPreferences(
            "auth_cache",
            Context.MODE_PRIVATE,
        ).getString("ticket_url", null)
    }

    /**
     * Fetch the Firebase Installation ID, then, unless the last refresh is still valid,
     * an App Check token, and send the auth request
     */
    fun requestTicket(callback: AuthCallback) {
        // Without an executor this Task listener runs on the main thread, and every later step
        // starts from inside it.
        FirebaseInstallations.getInstance().id.addOnCompleteListener { installationIdTask ->
            val installationId: String = if (installationIdTask.isSuccessful) installationIdTask.result else ""
            // Must be assigned before sendAuthRequest runs, because that method reads the field,
            // not a parameter.
            userInstallationId = installationId
            Log.d(TAG, "Firebase Installation ID: $installationId")

            if (shouldSkipAuthRefresh()) {
                Log.d(TAG, "Skipping auth refresh - token still valid")
                firebaseManager.logEvent(
                    "auth_skipped",
                    mapOf(
                        "reason" to "token_still_valid",
                        "timestamp" to System.currentTimeMillis(),
                    ),
                )
                // null tells the callback that no new ticket was fetched because the earlier
                // refresh is still inside the interval.
                callback.onSuccess(null)
                return@addOnCompleteListener
            }

            Log.d(TAG, "Requesting new auth token")
            // false asks for a cached token when one is still valid instead of forcing a new one.
            FirebaseAppCheck.getInstance().getAppCheckToken(false)
                .addOnSuccessListener { token ->
                    val appCheckToken = token.token
                    Log.d(TAG, "App Check token obtained successfully (PRODUCTION mode)")
                    firebaseManager.logEvent(
                        "appcheck_token_obtained",
                        mapOf(
                            "token_length" to appCheckToken.length,
                            "is_debug_build" to false,
                            "timestamp" to System.currentTimeMillis(),
                        ),
                    )
                    sendAuthRequest(appCheckToken, callback)
                }
                .addOnFailureListener { e ->
                    Log.w(TAG, "App Check token error: ${e.message}")
                    // Cleared first so the next requestTicket call cannot skip, whichever branch
                    // below is taken.
                    resetAuthRefreshTime()
                    firebaseManager.logEvent(
                        "appcheck_token_error",
                        mapOf(
                            "error_message" to (e.message ?: "unknown"),
                            "error_type" to e.javaClass.simpleName,
                            "timestamp" to System.currentTimeMillis(),
                        ),
                    )

                    // Without App Check, proceed only when remote config allows the fallback
                    if (preferencesManager.getAppCheckFallbackEnabled()) {
                        Log.i(
                            TAG,
                            "Attempting authentication without App Check token (fallback enabled via Remote Config)",
                        )
                        firebaseManager.logEvent(
                            "appcheck_fallback_attempt",
                            mapOf(
                                "is_debug" to false,
                                "remote_config_enabled" to true,
                                "timestamp" to System.currentTimeMillis(),
                            ),
                        )
                        // Sends the X-Firebase-AppCheck header with an empty value, and returns so
                        // the failure branch below is not also run.
                        sendAuthRequest("", callback)
                        return@addOnFailureListener
                    }

                    Log.e(TAG, "App Check token required but unavailable - cannot proceed")
                    // AuthStateManager only records and notifies on the first failure while it is
                    // still authenticated; repeat failures only reach this callback.
                    AuthStateManager.markAuthenticationFailed("App Check token error: ${e.message}")
                    callback.onError("App Check verification failed: ${e.message}")
                }
        }
    }
}
