// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config). Its "server" is a JSON object
// of key -> value read from the URL in the system property `firebase.remoteconfig.url` (a file: URL, or
// http on 127.0.0.1). Defaults stay in force until fetchAndActivate() succeeds; without the property, or
// when the read fails, the fetch task fails with that error. Own code written from the app's calls.
package com.google.firebase.remoteconfig

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.FirebaseException
import org.json.JSONObject
import java.net.URL

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.instance

fun remoteConfigSettings(init: FirebaseRemoteConfigSettings.Builder.() -> Unit): FirebaseRemoteConfigSettings =
    FirebaseRemoteConfigSettings.Builder().apply(init).build()

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 43200L

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

class FirebaseRemoteConfig private constructor() {
    @Volatile
    private var defaults: Map<String, String> = emptyMap()

    @Volatile
    private var activated: Map<String, String> = emptyMap()

    /** Accepted and logged; fetches are not throttled here. */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        Log.d(TAG, "Config settings: minimumFetchIntervalInSeconds=${settings.minimumFetchIntervalInSeconds}")
        return Tasks.forResult(null)
    }

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        this.defaults = defaults.mapValues { it.value.toString() }
        return Tasks.forResult(null)
    }

    /** Reads the JSON object on a background thread; the result is true when the activated values changed. */
    fun fetchAndActivate(): Task<Boolean> {
        val source = TaskCompletionSource<Boolean>()
        Thread {
            try {
                val url = System.getProperty(URL_PROPERTY)
                    ?: throw FirebaseException("Remote config fetch failed: system property $URL_PROPERTY is not set")
                val json = JSONObject(URL(url).readText())
                val fetched = json.keys().asSequence().associateWith { json.get(it).toString() }
                val updated = fetched != activated
                activated = fetched
                Log.d(TAG, "Fetched and activated ${fetched.size} values from $url (updated: $updated)")
                source.setResult(updated)
            } catch (e: Exception) {
                Log.w(TAG, "Remote config fetch failed", e)
                source.setException(e)
            }
        }.start()
        return source.task
    }

    /** Activated value, else default, else "" (0 and false for the other getters). */
    fun getString(key: String): String = activated[key] ?: defaults[key] ?: ""

    fun getLong(key: String): Long = getString(key).trim().toLongOrNull() ?: 0L

    fun getBoolean(key: String): Boolean = getString(key).trim().lowercase() in TRUE_VALUES

    companion object {
        private const val TAG = "FirebaseRemoteConfig"
        private const val URL_PROPERTY = "firebase.remoteconfig.url"
        private val TRUE_VALUES = setOf("1", "true", "t", "yes", "y", "on")
        internal val instance = FirebaseRemoteConfig()
    }
}
