// Stand-in for the AppLovin SDK (com.applovin:applovin-sdk): plain, initializeSdk calls the listener back
// on the main looper. The app reaches getInstance, setMediationProvider and initializeSdk by reflection.
// Own code written from the app's calls.
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

class AppLovinSdk private constructor() {
    fun setMediationProvider(mediationProvider: String) {
        Log.d(TAG, "Mediation provider: $mediationProvider")
    }

    fun initializeSdk(listener: SdkInitializationListener?) {
        Handler(Looper.getMainLooper()).post {
            Log.d(TAG, "AppLovin SDK initialized")
            listener?.onSdkInitialized()
        }
    }

    fun interface SdkInitializationListener {
        fun onSdkInitialized()
    }

    companion object {
        private const val TAG = "AppLovinSdk"
        const val VERSION = "0.0.0"
        private var instance: AppLovinSdk? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AppLovinSdk =
            instance ?: AppLovinSdk().also { instance = it }
    }
}
