// Stand-in for Firebase App Check (com.google.firebase:firebase-appcheck): hands out a generated token.
// It fails instead when the system property `firebase.appcheck.fail` is "true" or a test sets
// FirebaseAppCheck.failTokensForTest. Own code written from the app's calls.
package com.google.firebase.appcheck

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.UUID

class AppCheckTokenResult(val token: String)

class FirebaseAppCheck private constructor() {
    private var cachedToken: String? = null

    /** With forceRefresh false the last token is handed out again. */
    fun getAppCheckToken(forceRefresh: Boolean): Task<AppCheckTokenResult> {
        if (System.getProperty(FAIL_PROPERTY) == "true" || failTokensForTest) {
            return Tasks.forException(FirebaseException("App Check token unavailable"))
        }
        val token = cachedToken.takeUnless { forceRefresh } ?: "appcheck-${UUID.randomUUID()}"
        cachedToken = token
        return Tasks.forResult(AppCheckTokenResult(token))
    }

    companion object {
        private const val FAIL_PROPERTY = "firebase.appcheck.fail"
        private val instance = FirebaseAppCheck()

        /** Test hook: true makes every token request fail. */
        @JvmStatic
        @Volatile
        var failTokensForTest = false

        @JvmStatic
        fun getInstance(): FirebaseAppCheck = instance
    }
}
