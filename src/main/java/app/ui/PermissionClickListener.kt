/*
 * Routes a settings-screen tap by kind. For kind 0 and 1 it checks one runtime permission through
 * the activity's permissionManager, shows a toast if it is already granted, and otherwise starts a
 * request with a pair of PermissionSettingsCallback objects that handle the outcome. Any other
 * kind treats owner as a Snackbar and arg as the action listener to forward the click to. Each
 * permission branch ends by logging an analytics event.
 */
package app.ui

import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import com.sytaro.zefoynew.R
import com.sytaro.zefoynew.SettingsActivity

// Shared click handler: 0 = location permission, 1 = notification permission, else a snackbar action.
class PermissionClickListener(
    val kind: Int,
    val owner: Any,
    val arg: Any,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                // For kinds 0 and 1, owner must be a SettingsActivity and arg a TextView; any
                // other type throws ClassCastException at these casts.
                val activity = owner as SettingsActivity
                val statusView = arg as TextView
                if (activity.permissionManager.isLocationPermissionGranted()) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.settings_permission_already_granted),
                        Toast.LENGTH_SHORT,
                    ).show()
                } else {
                    // The first callback is built with index 0 (granted: status on, toast) and the
                    // second with index 1 (denied: status off, settings dialog). The notification
                    // branch passes the same pair as 2 and 3.
                    activity.permissionManager.requestLocationPermission(
                        PermissionSettingsCallback(
                            activity,
                            statusView,
                            0,
                        ),
                        PermissionSettingsCallback(
                            activity,
                            statusView,
                            1,
                        ),
                    )
                }
                // Logged on both paths. The granted flag is read again after the request call
                // returns, so it records whatever the manager reports at that moment.
                activity.firebaseManager.logEvent(
                    "settings_location_permission_clicked",
                    mapOf("granted" to activity.permissionManager.isLocationPermissionGranted(), "timestamp" to System.currentTimeMillis()),
                )
            }
            1 -> {
                val activity = owner as SettingsActivity
                val statusView = arg as TextView
                if (activity.permissionManager.isNotificationPermissionGranted()) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.settings_permission_already_granted),
                        Toast.LENGTH_SHORT,
                    ).show()
                } else {
                    activity.permissionManager.requestNotificationPermission(
                        PermissionSettingsCallback(
                            activity,
                            statusView,
                            2,
                        ),
                        PermissionSettingsCallback(
                            activity,
                            statusView,
                            3,
                        ),
                    )
                }
                // Same logging as the location branch, with the notification permission state read
                // after the request call returns.
                activity.firebaseManager.logEvent(
                    "settings_notification_permission_clicked",
                    mapOf("granted" to activity.permissionManager.isNotificationPermissionGranted(), "timestamp" to System.currentTimeMillis()),
                )
            }
            else -> {
                // The snackbar action: run the listener, then dismiss the snackbar.
                (arg as View.OnClickListener).onClick(v)
                (owner as Snackbar).dismiss()
            }
        }
    }
}
