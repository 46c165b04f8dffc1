/*
 * Holds the launch screen until two startup steps finish: the remote config fetch, and then an
 * auth ticket request started from that fetch's callback. Each step sets its flag. navigateToNext
 * leaves only when both flags are set and it has not already left. It opens onboarding on first
 * launch, or otherwise the main screen with any ticket URL. A timeout task is posted for 10 s and
 * removed once navigation starts or the activity is destroyed.
 */
package com.sytaro.zefoynew.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import callback.AuthCallback
import com.sytaro.zefoynew.MainActivity
import com.sytaro.zefoynew.auth.AuthManager
import com.sytaro.zefoynew.data.preferences.PreferencesManager
import com.sytaro.zefoynew.firebase.FirebaseManager
import com.sytaro.zefoynew.ui.onboarding.OnboardingActivity
import splash.SplashTimeoutTask

class SplashActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "SplashActivity"
        /**
         * The value is in milliseconds: 10000 means 10 seconds before timeoutTask runs.
         */
        const val INITIALIZATION_TIMEOUT = 10000L
    }

    lateinit var firebaseManager: FirebaseManager
    private lateinit var preferencesManager: PreferencesManager

    private val handler = Handler(Looper.getMainLooper())
    private val timeoutTask = SplashTimeoutTask(this, 0)

    var remoteConfigComplete = false
    var authComplete = false
    var navigated = false
    private var ticketUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        firebaseManager = FirebaseManager.getInstance(this)
        preferencesManager = PreferencesManager(this)

        handler.postDelayed(timeoutTask, INITIALIZATION_TIMEOUT)

        firebaseManager.fetchRemoteConfigAndSave { success ->
            Log.d(TAG, "Remote config complete, success: $success")
            // The flag is set whether or not the fetch succeeded, so a failed fetch still lets
            // startup go on.
            remoteConfigComplete = true
            AuthManager(this).requestTicket(
                object : AuthCallback {
                    override fun onSuccess(ticketUrl: String?) {
                        Log.d(TAG, "Auth complete, ticket received: ${ticketUrl != null}")
                        this@SplashActivity.ticketUrl = ticketUrl
                        authComplete = true
                        runOnUiThread(SplashTimeoutTask(this@SplashActivity, 1))
                    }

                    override fun onError(error: String) {
                        Log.e(TAG, "Auth failed: $error")
                        authComplete = true
                        // Both tasks go through runOnUiThread in this order, so kind 2 runs before
                        // kind 1.
                        runOnUiThread(SplashTimeoutTask(this@SplashActivity, 2))
                        runOnUiThread(SplashTimeoutTask(this@SplashActivity, 1))
                    }
                },
            )
        }
    }

    fun navigateToNext() {
        // Calls made before both flags are set return here, and once navigated is set every later
        // call does nothing.
        if (navigated || !remoteConfigComplete || !authComplete) {
            return
        }
        navigated = true
        // Removing the task keeps the pending timeout from running after navigation has started.
        handler.removeCallbacks(timeoutTask)

        val intent =
            if (preferencesManager.isFirstLaunch()) {
                Log.d(TAG, "First launch, navigating to onboarding")
                Intent(this, OnboardingActivity::class.java)
            } else {
                Log.d(TAG, "Navigating to main screen")
                Intent(this, MainActivity::class.java).apply {
                    // The extra is added only when a ticket arrived. The error path and a null
                    // ticket send none.
                    ticketUrl?.let { putExtra("ticket_url", it) }
                }
            }
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        handler.removeCallbacks(timeoutTask)
        super.onDestroy()
    }
}
