/*
 * Sends OneSignal-related analytics events through a FirebaseManager held by a process-wide
 * singleton. logOneSignalEvent gives every event an "onesignal_" name prefix plus service and
 * timestamp parameters. initializeUser reports the app version through it and, if that throws,
 * logs a separate error event directly.
 */
package com.sytaro.zefoynew.notifications

import android.content.Context
import android.util.Log
import com.sytaro.zefoynew.firebase.FirebaseManager

/**
 * Logs OneSignal related events to Firebase.
 */
class OneSignalManager private constructor(private val context: Context) {

    private val firebaseManager: FirebaseManager by lazy { FirebaseManager.getInstance(context) }

    companion object {
        private const val TAG = "OneSignalManager"

        @Volatile
        private var instance: OneSignalManager? = null

        /**
         * Double-checked locking: the volatile field is first read without a lock, and only the
         * first caller creates the instance. It is built from the application context, so no
         * Activity is retained.
         */
        fun getInstance(context: Context): OneSignalManager {
            return instance ?: synchronized(this) {
                instance ?: OneSignalManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    private fun getAppVersion(): String {
        return try {
            // A null versionName yields "1.0"; any failure, such as a missing package entry,
            // yields "unknown".
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0"
        } catch (e: Exception) {
            "unknown"
        }
    }

    fun initializeUser() {
        try {
            logOneSignalEvent(
                "user_initialized", mapOf(
                    "app_version" to getAppVersion()
                )
            )

            Log.d(TAG, "OneSignal user initialized successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize OneSignal user", e)
            firebaseManager.logEvent(
                "onesignal_initialization_error", mapOf(
                    "error_message" to (e.message ?: "unknown"),
                    "error_type" to e.javaClass.simpleName,
                    "timestamp" to System.currentTimeMillis()
                )
            )
        }
    }

    // Log OneSignal events to Firebase with a "onesignal_" prefix
    fun logOneSignalEvent(eventName: String, parameters: Map<String, Any> = emptyMap()) {
        // The caller's map is copied, and these two puts overwrite any same-named keys it
        // supplied; "user_initialized" is sent as "onesignal_user_initialized".
        val enhancedParameters = parameters.toMutableMap().apply {
            put("notification_service", "onesignal")
            put("timestamp", System.currentTimeMillis())
        }

        firebaseManager.logEvent("onesignal_$eventName", enhancedParameters)
    }

}
