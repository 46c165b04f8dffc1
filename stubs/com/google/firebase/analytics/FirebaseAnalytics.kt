// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics): every call is written to
// android.util.Log under the tag "FirebaseAnalytics", nothing is sent. Own code written from the app's calls.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log
import com.google.firebase.Firebase

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.instance

class FirebaseAnalytics private constructor() {
    object Event {
        const val APP_OPEN = "app_open"
        const val SCREEN_VIEW = "screen_view"
    }

    object Param {
        const val SCREEN_CLASS = "screen_class"
        const val SCREEN_NAME = "screen_name"
    }

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        Log.d(TAG, "setAnalyticsCollectionEnabled: $enabled")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.d(TAG, "setUserProperty: $name = $value")
    }

    fun logEvent(name: String, params: Bundle?) {
        Log.d(TAG, "logEvent: $name $params")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        internal val instance = FirebaseAnalytics()
    }
}
