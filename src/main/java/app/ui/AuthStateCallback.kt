/*
 * Relays authentication listener callbacks onto the activity's UI thread as Runnables.
 */
package app.ui

import com.sytaro.zefoynew.MainActivity
import com.sytaro.zefoynew.auth.AuthStateManager

class AuthStateCallback(val activity:MainActivity) : AuthStateManager.AuthStateListener {
    override fun onAuthenticationRecovered() {
        // Selector 8 reaches MainActivityAction's else branch, which hides the unauthorized
        // overlay.
        activity.runOnUiThread(MainActivityAction(activity, 8))
    }

    override fun onAuthenticationFailed(error: String) {
        activity.runOnUiThread(MainActivityMessage(activity, error))
    }
}
