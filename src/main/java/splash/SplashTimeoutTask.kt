/*
 * A Runnable whose type code picks what it does to the splash activity when run. Type 0 handles
 * the initialization timeout, type 1 moves on to the next screen, and any other value shows an
 * auth-error toast.
 */
package splash

import android.util.Log
import android.widget.Toast
import com.sytaro.zefoynew.R
import com.sytaro.zefoynew.ui.splash.SplashActivity

class SplashTimeoutTask(
    val activity: SplashActivity,
    val type: Int
) : Runnable {
    override fun run() {
        when (type) {
            0 -> { // Initialization timeout
                // The navigated guard makes a late timeout do nothing once navigation has already
                // happened.
                if (!activity.navigated) {
                    Log.w("SplashActivity", "Initialization timeout, proceeding with fallback")
                    // The event is logged before the flags are overwritten, so it records which
                    // step was still unfinished.
                    activity.firebaseManager.logEvent("initialization_timeout", mapOf(
                        "timeout_duration" to SplashActivity.INITIALIZATION_TIMEOUT,
                        "remote_config_complete" to activity.remoteConfigComplete,
                        "auth_complete" to activity.authComplete,
                        "timestamp" to System.currentTimeMillis()
                    ))

                    // Mark as complete and navigate
                    activity.remoteConfigComplete = true
                    // Both flags are set before navigateToNext runs, so it sees each step marked
                    // complete.
                    activity.authComplete = true
                    activity.navigateToNext()
                }
            }
            1 -> {
                // This runs without the navigated check that type 0 uses.
                activity.navigateToNext()
            }
            else -> { // Auth failed, tell the user and carry on
                // Every other value, negative ones included, only shows the toast and does not
                // navigate.
                Toast.makeText(
                    activity,
                    activity.getString(R.string.auth_error_proceeding),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
