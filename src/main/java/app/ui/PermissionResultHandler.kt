/*
 * Receives permission-launcher results for the settings screen and turns each into a debug log, an
 * analytics event and a toast. kind selects how result is read: 0 expects a single Boolean, and
 * any other value expects a map from permission name to Boolean. The kind must match the launcher
 * that delivers the result, or the cast below throws.
 */
package app.ui

import android.Manifest
import android.util.Log
import android.widget.Toast
import androidx.activity.result.ActivityResultCallback
import com.sytaro.zefoynew.SettingsActivity

// Permission launcher results: 0 = notification (Boolean), else location (Map of permission to Boolean).
class PermissionResultHandler(
    val activity: SettingsActivity,
    val kind: Int,
) : ActivityResultCallback<Any?> {
    override fun onActivityResult(result: Any?) {
        when (kind) {
            0 -> {
                // A null result also makes this cast throw, because the target type is
                // non-nullable.
                val isGranted = result as Boolean
                val tag = activity.logTag
                Log.d(tag, "Notification permission result: $isGranted")
                if (isGranted) {
                    Log.d(tag, "Notification permission granted")
                    activity.firebaseManager.logEvent(
                        "notification_permission_granted",
                        mapOf("source" to "settings", "timestamp" to System.currentTimeMillis()),
                    )
                    Toast.makeText(activity, "Notification permission granted", Toast.LENGTH_SHORT).show()
                } else {
                    Log.d(tag, "Notification permission denied")
                    activity.firebaseManager.logEvent(
                        "notification_permission_denied",
                        mapOf("source" to "settings", "timestamp" to System.currentTimeMillis()),
                    )
                    Toast.makeText(activity, "Notification permission denied", Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                val permissions = result as Map<*, *>
                // A missing key and a null value both fall back to false through the nullable cast
                // and the elvis operator.
                val isFineLocationGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] as Boolean? ?: false
                val isCoarseLocationGranted = permissions[Manifest.permission.ACCESS_COARSE_LOCATION] as Boolean? ?: false
                val tag = activity.logTag
                Log.d(tag, "Location permission results - Fine: $isFineLocationGranted, Coarse: $isCoarseLocationGranted")
                // Either precision is enough. For example, fine false and coarse true still counts
                // as granted, and the event records fine=false and coarse=true, so the
                // approximate-only case stays visible in analytics.
                if (isFineLocationGranted || isCoarseLocationGranted) {
                    Log.d(tag, "Location permission granted")
                    activity.firebaseManager.logEvent(
                        "location_permission_granted",
                        mapOf(
                            "source" to "settings",
                            "fine" to isFineLocationGranted,
                            "coarse" to isCoarseLocationGranted,
                            "timestamp" to System.currentTimeMillis(),
                        ),
                    )
                    Toast.makeText(activity, "Location permission granted", Toast.LENGTH_SHORT).show()
                } else {
                    Log.d(tag, "Location permission denied")
                    // The denied event carries no fine or coarse flags, since both are false on
                    // this path.
                    activity.firebaseManager.logEvent(
                        "location_permission_denied",
                        mapOf("source" to "settings", "timestamp" to System.currentTimeMillis()),
                    )
                    Toast.makeText(activity, "Location permission denied", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
