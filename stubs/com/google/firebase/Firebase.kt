// Stand-in for the Firebase core SDK (com.google.firebase:firebase-common): FirebaseApp and the
// Firebase object that the KTX extension properties hang from. Own code written from the app's calls.
package com.google.firebase

import android.content.Context
import android.util.Log

/** Entry point of the Kotlin extensions (`Firebase.analytics`, `Firebase.remoteConfig`). */
object Firebase

class FirebaseApp private constructor() {
    companion object {
        private const val TAG = "FirebaseApp"
        private var defaultApp: FirebaseApp? = null

        /** Creates the default app once; later calls return the same one. */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp =
            defaultApp ?: FirebaseApp().also {
                defaultApp = it
                Log.d(TAG, "Default FirebaseApp initialized for ${context.packageName}")
            }
    }
}
