/*
 * Dispatches taps on the settings screen by action number. The tasks are opening the privacy
 * policy or terms URL, showing the reset or about dialog, closing the screen, flipping the
 * notification switch, sharing an app link, and opening the ad-consent privacy options form. Each
 * listener instance is fixed to one action when it is constructed. Most branches finish with an
 * analytics event through the activity's firebaseManager. Any number outside 0 to 6 falls through
 * to the terms of service branch.
 */
package app.ui

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.sytaro.zefoynew.R
import com.sytaro.zefoynew.SettingsActivity
import com.sytaro.zefoynew.ads.ConsentFormDismissHandler

// Click handler for the settings screen; [action] selects which entry was tapped.
class SettingsClickListener(
    val activity: SettingsActivity,
    val action: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                activity.openUrl(activity.getString(R.string.privacy_policy_url))
                activity.firebaseManager.logEvent(
                    "settings_privacy_policy_clicked",
                    mapOf("timestamp" to System.currentTimeMillis()),
                )
            }
            1 -> {
                // Confirm is wired to ResetDialogListener action 0, which clears data, and cancel
                // to action 1. The reset itself happens only when the positive button is pressed.
                val dialogBuilder = MaterialAlertDialogBuilder(activity)
                dialogBuilder.setTitle(R.string.reset_app_title)
                dialogBuilder.setMessage(R.string.reset_app_message)
                dialogBuilder.setPositiveButton(R.string.reset_app_confirm, ResetDialogListener(activity, 0))
                dialogBuilder.setNegativeButton(R.string.reset_app_cancel, ResetDialogListener(activity, 1))
                dialogBuilder.show()
                Log.d(activity.logTag, "Reset app dialog shown")
                activity.firebaseManager.logEvent(
                    "settings_reset_app_clicked",
                    mapOf("timestamp" to System.currentTimeMillis()),
                )
            }
            2 -> {
                // Closing the screen logs no event.
                activity.finish()
            }
            3 -> {
                // Inverts the switch, so tapping the row has the same effect on its checked state
                // as tapping the switch itself.
                activity.notificationsSwitch.isChecked = !activity.notificationsSwitch.isChecked
            }
            4 -> {
                val tag = activity.logTag
                try {
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(
                            Intent.EXTRA_TEXT,
                            "Check out ZEFOY - Social Media Growth Tool!\n\nhttps://play.google.com/store/apps/details?id=com.example.sampleapp",
                        )
                        putExtra(Intent.EXTRA_SUBJECT, "ZEFOY App")
                    }
                    // The chooser lets the user pick the target app. If starting it throws, the
                    // catch shows a toast and logs app_share_failed instead of app_shared.
                    activity.startActivity(Intent.createChooser(shareIntent, "Share ZEFOY via"))
                    activity.firebaseManager.logEvent(
                        "app_shared",
                        mapOf("source" to "settings", "timestamp" to System.currentTimeMillis()),
                    )
                    Log.d(tag, "Share app intent launched")
                } catch (e: Exception) {
                    Log.e(tag, "Failed to share app", e)
                    Toast.makeText(activity, "Unable to share app", Toast.LENGTH_SHORT).show()
                    activity.firebaseManager.logEvent(
                        "app_share_failed",
                        mapOf("error" to (e.message ?: "unknown"), "timestamp" to System.currentTimeMillis()),
                    )
                }
                // Logged after the try block, so this event is recorded whether the share
                // succeeded or failed.
                activity.firebaseManager.logEvent(
                    "settings_share_app_clicked",
                    mapOf("timestamp" to System.currentTimeMillis()),
                )
            }
            5 -> {
                Log.d(activity.logTag, "Privacy options clicked - showing UMP form")
                activity.googleMobileAdsConsentManager.showPrivacyOptionsForm(
                    activity,
                    ConsentFormDismissHandler(activity, 1),
                )
                // The click event is logged right after the form is requested, not after it
                // closes.
                activity.firebaseManager.logEvent(
                    "settings_privacy_options_clicked",
                    mapOf("timestamp" to System.currentTimeMillis()),
                )
            }
            6 -> {
                val version =
                    try {
                        // A lookup failure, such as an unknown package name, falls back to the
                        // localized unknown-version string. That string is then formatted into
                        // about_message in place of the version.
                        activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
                    } catch (e: Exception) {
                        activity.getString(R.string.settings_version_unknown)
                    }
                val message = activity.getString(R.string.about_message, version)
                val dialogBuilder = MaterialAlertDialogBuilder(activity)
                dialogBuilder.setTitle(R.string.about_title)
                dialogBuilder.setMessage(message)
                dialogBuilder.setPositiveButton(R.string.about_close, DialogButtonListener(1))
                dialogBuilder.show()
                Log.d(activity.logTag, "About dialog shown - Version: $version")
                activity.firebaseManager.logEvent(
                    "settings_about_clicked",
                    mapOf("timestamp" to System.currentTimeMillis()),
                )
            }
            else -> {
                // Reached for action 7 and for every other number not matched above.
                activity.openUrl(activity.getString(R.string.terms_of_service_url))
                activity.firebaseManager.logEvent(
                    "settings_terms_of_service_clicked",
                    mapOf("timestamp" to System.currentTimeMillis()),
                )
            }
        }
    }
}
