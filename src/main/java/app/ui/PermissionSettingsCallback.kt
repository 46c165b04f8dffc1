/*
 * Runs as a no-argument function after a permission request from the settings screen, updating the
 * status TextView and reporting the outcome. index encodes both which permission was asked for and
 * whether it was granted.
 */
package app.ui

import android.Manifest
import android.widget.TextView
import android.widget.Toast
import com.sytaro.zefoynew.R
import com.sytaro.zefoynew.SettingsActivity

// Result of a permission request started from settings: 0/1 location granted/denied, 2/else notifications granted/denied.
class PermissionSettingsCallback(
    val activity: SettingsActivity,
    val statusView: TextView,
    val index: Int,
) : () -> Unit {
    /**
     * Index 0 and 1 mean location granted and denied, 2 means notifications granted, and any other
     * value, including 3, means notifications denied.
     */
    override fun invoke() {
        when (index) {
            0 -> {
                activity.updatePermissionStatus(statusView, true)
                Toast.makeText(activity, "Location permission granted", Toast.LENGTH_SHORT).show()
                activity.firebaseManager.logEvent(
                    "permission_location_granted_settings",
                    mapOf("timestamp" to System.currentTimeMillis()),
                )
            }
            1 -> {
                // Denial sets the status to off and opens the permission-settings dialog for fine
                // location through permissionManager, followed by the analytics event. No toast is
                // shown on this path.
                activity.updatePermissionStatus(statusView, false)
                activity.permissionManager.showPermissionSettingsDialog(Manifest.permission.ACCESS_FINE_LOCATION)
                activity.firebaseManager.logEvent(
                    "permission_location_denied_settings",
                    mapOf("timestamp" to System.currentTimeMillis()),
                )
            }
            2 -> {
                activity.updatePermissionStatus(statusView, true)
                Toast.makeText(activity, activity.getString(R.string.settings_notifications_enabled), Toast.LENGTH_SHORT).show()
                activity.firebaseManager.logEvent(
                    "permission_notification_granted_settings",
                    mapOf("timestamp" to System.currentTimeMillis()),
                )
            }
            else -> {
                // Same denial handling for notifications, naming POST_NOTIFICATIONS, the runtime
                // permission for posting notifications.
                activity.updatePermissionStatus(statusView, false)
                activity.permissionManager.showPermissionSettingsDialog(Manifest.permission.POST_NOTIFICATIONS)
                activity.firebaseManager.logEvent(
                    "permission_notification_denied_settings",
                    mapOf("timestamp" to System.currentTimeMillis()),
                )
            }
        }
    }
}
