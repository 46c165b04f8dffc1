// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics): every call is written to
// android.util.Log under the tag "FirebaseCrashlytics", nothing is sent. Own code written from the app's calls.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        Log.d(TAG, "setCrashlyticsCollectionEnabled: $enabled")
    }

    fun setUserId(identifier: String) {
        Log.d(TAG, "setUserId: $identifier")
    }

    fun log(message: String) {
        Log.d(TAG, "log: $message")
    }

    fun recordException(throwable: Throwable) {
        Log.w(TAG, "recordException: $throwable", throwable)
    }

    fun setCustomKey(key: String, value: String) {
        Log.d(TAG, "setCustomKey: $key = $value")
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
