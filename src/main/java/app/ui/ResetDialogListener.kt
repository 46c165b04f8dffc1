/*
 * Handles the two buttons of the reset-app dialog. The confirming listener empties a fixed list of
 * SharedPreferences files, reports success, and posts an ActionRunnable to the main looper one
 * second later. The cancelling listener only closes the dialog and logs the cancellation.
 */
package app.ui

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.util.Log
import android.widget.Toast
import androidx.core.content.edit
import com.sytaro.zefoynew.R
import com.sytaro.zefoynew.SettingsActivity
import core.ActionRunnable

// Buttons of the reset dialog: 0 confirms the reset, anything else cancels it.
class ResetDialogListener(
    val activity: SettingsActivity,
    val action: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (action) {
            0 -> {
                val tag = activity.logTag
                try {
                    // The last entry is the default preferences file name, built from the package
                    // name.
                    val prefsToReset = listOf(
                        "ZefoyPreferences",
                        "BoosterPrefs",
                        "subscription_prefs",
                        "onboarding_prefs",
                        "auth_cache",
                        "${activity.packageName}_preferences",
                    )
                    // The core-ktx edit { clear() } applies asynchronously by default. If any call
                    // throws, the loop stops there: files cleared earlier stay cleared, and the
                    // catch reports the failure.
                    prefsToReset.forEach { prefName ->
                        activity.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit { clear() }
                        Log.d(tag, "Cleared SharedPreferences: $prefName")
                    }
                    Toast.makeText(activity, activity.getString(R.string.reset_app_success), Toast.LENGTH_SHORT).show()
                    activity.firebaseManager.logEvent(
                        "settings_reset_app_completed",
                        mapOf("timestamp" to System.currentTimeMillis()),
                    )
                    Log.d(tag, "App reset completed - restarting app")
                    // Restart after a short delay so the toast can be seen.
                    Handler(activity.mainLooper).postDelayed(
                        ActionRunnable(activity, 27),
                        1000L,
                    )
                } catch (e: Exception) {
                    Log.e(tag, "Failed to reset app", e)
                    Toast.makeText(activity, "Failed to reset app. Please try again.", Toast.LENGTH_SHORT).show()
                    activity.firebaseManager.logEvent(
                        "settings_reset_app_failed",
                        mapOf("error" to (e.message ?: "unknown"), "timestamp" to System.currentTimeMillis()),
                    )
                }
                // Reached after both success and failure, so confirming closes the dialog either
                // way.
                dialog.dismiss()
            }
            else -> {
                // The cancel path dismisses first and then logs; no preferences are touched.
                dialog.dismiss()
                activity.firebaseManager.logEvent(
                    "settings_reset_app_cancelled",
                    mapOf("timestamp" to System.currentTimeMillis()),
                )
            }
        }
    }
}
