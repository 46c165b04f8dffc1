/*
 * Requests notification and location runtime permissions through launchers supplied by the hosting
 * activity, showing rationale dialogs when the system suggests them. A separate dialog can open
 * the app's settings screen. Each request method stores its onGranted/onDenied pair in fields
 * before acting, and later outcomes arrive through those fields: a cancel button, a launch
 * failure, or a launcher result the owner forwards to onNotificationPermissionResult or
 * onLocationPermissionResult. requestAllPermissions asks for notification first, then location
 * whatever the first outcome. The fields hold only the latest pair, so a new request of the same
 * kind replaces the handlers of one still pending.
 */
package com.sytaro.zefoynew.permissions

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.sytaro.zefoynew.R

/**
 * Either launcher may be null: requestAllPermissions then reports both permissions denied without
 * asking, and a single request reports denial through its stored callback.
 */
class PermissionManager(
    private val activity: AppCompatActivity,
    private val notificationPermissionLauncher: ActivityResultLauncher<String>?,
    private val locationPermissionLauncher: ActivityResultLauncher<Array<String>>?
) {

    companion object {
        private const val TAG = "PermissionManager"

        // Permission types
        const val PERMISSION_LOCATION_FINE = Manifest.permission.ACCESS_FINE_LOCATION
        const val PERMISSION_LOCATION_COARSE = Manifest.permission.ACCESS_COARSE_LOCATION
        /**
         * POST_NOTIFICATIONS is only checked or requested on API 33 and above; older devices treat
         * notifications as allowed.
         */
        const val PERMISSION_NOTIFICATION = Manifest.permission.POST_NOTIFICATIONS
    }

    // Callbacks
    private var notificationGrantedCallback: (() -> Unit)? = null
    /**
     * Replaced by every request call of the matching kind. Read later by the rationale cancel
     * buttons, by launch failures and by the on...PermissionResult methods.
     */
    private var notificationDeniedCallback: (() -> Unit)? = null
    private var locationGrantedCallback: (() -> Unit)? = null
    private var locationDeniedCallback: (() -> Unit)? = null

    // Check if all launchers are available
    private fun areLaunchersAvailable(): Boolean {
        val notificationAvailable = notificationPermissionLauncher != null
        val locationAvailable = locationPermissionLauncher != null

        Log.d(
            TAG,
            "Launchers available - Notification: $notificationAvailable, Location: $locationAvailable"
        )
        // Both must exist; one missing launcher makes requestAllPermissions give up before asking
        // for either permission.
        return notificationAvailable && locationAvailable
    }

    // Check if location permission is granted
    fun isLocationPermissionGranted(): Boolean {
        val fineLocationGranted = ContextCompat.checkSelfPermission(
            activity,
            PERMISSION_LOCATION_FINE
        ) == PackageManager.PERMISSION_GRANTED

        val coarseLocationGranted = ContextCompat.checkSelfPermission(
            activity,
            PERMISSION_LOCATION_COARSE
        ) == PackageManager.PERMISSION_GRANTED

        // Either grant suffices, so a user who allowed only approximate location counts as
        // granted.
        return fineLocationGranted || coarseLocationGranted
    }

    // Check if notification permission is granted (API 33+)
    fun isNotificationPermissionGranted(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                activity,
                PERMISSION_NOTIFICATION
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            // Notifications are granted by default for API < 33
            true
        }
    }

    // Request both permissions with proper sequencing
    fun requestAllPermissions(
        onAllGranted: () -> Unit,
        onSomeDenied: (List<String>, List<String>) -> Unit
    ) {
        Log.d(TAG, "requestAllPermissions called")

        // Check if launchers are available first
        if (!areLaunchersAvailable()) {
            Log.e(TAG, "Launchers not available, cannot request permissions")
            // With a null location launcher the result is onSomeDenied([], ["Notification",
            // "Location"]), even if a permission was already granted.
            onSomeDenied(emptyList(), listOf("Notification", "Location"))
            return
        }

        // These same two list instances are handed to onSomeDenied, filled with "Notification" and
        // "Location" labels as each step finishes. Example: notification denied then location
        // granted gives onSomeDenied(["Location"], ["Notification"]). onAllGranted runs only when
        // both are granted and receives no lists.
        val grantedPermissions = mutableListOf<String>()
        val deniedPermissions = mutableListOf<String>()

        // First request notification permission (if needed)
        requestNotificationPermission(
            onGranted = {
                Log.d(TAG, "Notification permission granted")
                grantedPermissions.add("Notification")
                requestLocationPermission(
                    onGranted = {
                        Log.d(TAG, "Location permission granted")
                        grantedPermissions.add("Location")
                        onAllGranted()
                    },
                    onDenied = {
                        Log.d(TAG, "Location permission denied")
                        deniedPermissions.add("Location")
                        onSomeDenied(grantedPermissions, deniedPermissions)
                    }
                )
            },
            onDenied = {
                Log.d(TAG, "Notification permission denied")
                deniedPermissions.add("Notification")
                // Still try to request location permission
                requestLocationPermission(
                    onGranted = {
                        Log.d(TAG, "Location permission granted")
                        grantedPermissions.add("Location")
                        onSomeDenied(grantedPermissions, deniedPermissions)
                    },
                    onDenied = {
                        Log.d(TAG, "Location permission denied")
                        deniedPermissions.add("Location")
                        onSomeDenied(grantedPermissions, deniedPermissions)
                    }
                )
            }
        )
    }

    // Request location permission with rationale handling
    fun requestLocationPermission(
        onGranted: () -> Unit,
        onDenied: () -> Unit,
        showRationale: Boolean = true
    ) {
        Log.d(TAG, "requestLocationPermission called")

        // Stored before the branch so the rationale cancel button, launch failures and
        // onLocationPermissionResult can reach them; the already-granted branch calls onGranted
        // directly.
        locationGrantedCallback = onGranted
        locationDeniedCallback = onDenied

        when {
            isLocationPermissionGranted() -> {
                Log.d(TAG, "Location permission already granted")
                onGranted()
            }

            // shouldShowRequestPermissionRationale is true after the user has declined once
            // without blocking further prompts. Passing showRationale = false skips the dialog and
            // launches straight away.
            showRationale && (activity.shouldShowRequestPermissionRationale(PERMISSION_LOCATION_FINE) ||
                    activity.shouldShowRequestPermissionRationale(PERMISSION_LOCATION_COARSE)
                    ) -> {
                Log.d(TAG, "Showing location permission rationale")
                showLocationRationaleDialog {
                    launchLocationPermissionRequest()
                }
            }

            else -> {
                // Reached when no rationale is wanted or suggested, including a first request.
                launchLocationPermissionRequest()
            }
        }
    }

    // Request notification permission with rationale handling
    fun requestNotificationPermission(
        onGranted: () -> Unit,
        onDenied: () -> Unit,
        showRationale: Boolean = true
    ) {
        Log.d(TAG, "requestNotificationPermission called")

        notificationGrantedCallback = onGranted
        notificationDeniedCallback = onDenied

        // Below API 33 notifications need no runtime grant, so onGranted runs at once and no
        // launcher is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Log.d(TAG, "Notification permission not required for SDK < 33")
            onGranted()
            return
        }

        when {
            isNotificationPermissionGranted() -> {
                Log.d(TAG, "Notification permission already granted")
                onGranted()
            }

            showRationale && activity.shouldShowRequestPermissionRationale(PERMISSION_NOTIFICATION) -> {
                Log.d(TAG, "Showing notification permission rationale")
                showNotificationRationaleDialog {
                    launchNotificationPermissionRequest()
                }
            }

            else -> {
                launchNotificationPermissionRequest()
            }
        }
    }

    // Show permission explanation dialogs
    private fun showLocationRationaleDialog(onPositive: () -> Unit) {
        // Returns without showing a dialog or invoking either stored callback, so the request ends
        // with no reported outcome.
        if (activity.isFinishing || activity.isDestroyed) {
            Log.d(TAG, "Activity is finishing or destroyed, skipping location rationale dialog")
            return
        }

        // The dialog is not cancelable, so the user must pick a button. Continue launches the
        // system request; Cancel reports denial through the stored callback without asking the
        // system.
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.permission_location_rationale_title))
            .setMessage(activity.getString(R.string.permission_location_rationale_message))
            .setPositiveButton(activity.getString(R.string.permission_rationale_continue)) { dialog, _ ->
                dialog.dismiss()
                onPositive()
            }
            .setNegativeButton(activity.getString(R.string.permission_rationale_cancel)) { dialog, _ ->
                dialog.dismiss()
                locationDeniedCallback?.invoke()
            }
            .setCancelable(false)
            .show()
    }

    private fun showNotificationRationaleDialog(onPositive: () -> Unit) {
        if (activity.isFinishing || activity.isDestroyed) {
            Log.d(TAG, "Activity is finishing or destroyed, skipping notification rationale dialog")
            return
        }

        // Same flow as the location dialog, using the notification texts and the stored
        // notification denied callback.
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.permission_notification_rationale_title))
            .setMessage(activity.getString(R.string.permission_notification_rationale_message))
            .setPositiveButton(activity.getString(R.string.permission_rationale_continue)) { dialog, _ ->
                dialog.dismiss()
                onPositive()
            }
            .setNegativeButton(activity.getString(R.string.permission_rationale_cancel)) { dialog, _ ->
                dialog.dismiss()
                notificationDeniedCallback?.invoke()
            }
            .setCancelable(false)
            .show()
    }

    // Show settings redirection dialog
    fun showPermissionSettingsDialog(permissionType: String) {
        // An unrecognised permission type falls back to the generic denied text.
        val (title, message) = when (permissionType) {
            PERMISSION_LOCATION_FINE, PERMISSION_LOCATION_COARSE -> {
                Pair(
                    activity.getString(R.string.permission_location_denied_title),
                    activity.getString(R.string.permission_location_denied_message)
                )
            }

            PERMISSION_NOTIFICATION -> {
                Pair(
                    activity.getString(R.string.permission_notification_denied_title),
                    activity.getString(R.string.permission_notification_denied_message)
                )
            }

            else -> {
                Pair(
                    activity.getString(R.string.permission_denied_title),
                    activity.getString(R.string.permission_denied_message)
                )
            }
        }

        // Unlike the rationale dialogs, this one stays cancelable by back press or outside touch,
        // and Cancel only closes it; only the positive button leaves for the settings screen.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(activity.getString(R.string.permission_open_settings)) { dialog: DialogInterface, _ ->
                dialog.dismiss()
                openAppSettings()
            }
            .setNegativeButton(activity.getString(R.string.permission_rationale_cancel)) { dialog: DialogInterface, _ ->
                dialog.dismiss()
            }
            .show()
    }

    // Launch permission requests with error handling
    private fun launchLocationPermissionRequest() {
        if (locationPermissionLauncher != null) {
            try {
                Log.d(TAG, "Launching location permission request")
                // Asks for fine and coarse together in one prompt, so the user can pick
                // approximate location. The owner must forward the launcher's result to
                // onLocationPermissionResult for the stored callbacks to run.
                locationPermissionLauncher.launch(
                    arrayOf(
                        PERMISSION_LOCATION_FINE,
                        PERMISSION_LOCATION_COARSE
                    )
                )
            } catch (e: IllegalStateException) {
                // launch throws IllegalStateException when the launcher was not registered with
                // the activity. In this case and for any other failure, the request is reported as
                // denied so the caller still gets an outcome.
                Log.e(TAG, "IllegalStateException: Launcher not registered properly", e)
                // Fallback to callback
                locationDeniedCallback?.invoke()
            } catch (e: Exception) {
                Log.e(TAG, "Unexpected error launching location permission request", e)
                locationDeniedCallback?.invoke()
            }
        } else {
            Log.e(TAG, "Location permission launcher is null - cannot request permission")
            locationDeniedCallback?.invoke()
        }
    }

    private fun launchNotificationPermissionRequest() {
        if (notificationPermissionLauncher != null) {
            try {
                Log.d(TAG, "Launching notification permission request")
                // The owner forwards this launcher's Boolean result to
                // onNotificationPermissionResult.
                notificationPermissionLauncher.launch(PERMISSION_NOTIFICATION)
            } catch (e: IllegalStateException) {
                Log.e(TAG, "IllegalStateException: Launcher not registered properly", e)
                notificationDeniedCallback?.invoke()
            } catch (e: Exception) {
                Log.e(TAG, "Unexpected error launching notification permission request", e)
                notificationDeniedCallback?.invoke()
            }
        } else {
            Log.e(TAG, "Notification permission launcher is null - cannot request permission")
            notificationDeniedCallback?.invoke()
        }
    }

    // Launcher results end in the stored granted or denied callback
    fun onNotificationPermissionResult(isGranted: Boolean) {
        // Uses whichever callbacks the latest requestNotificationPermission stored; before any
        // request both are null and nothing runs.
        if (isGranted) notificationGrantedCallback?.invoke() else notificationDeniedCallback?.invoke()
    }

    fun onLocationPermissionResult(isGranted: Boolean) {
        // The caller decides how the launcher's per-permission result map becomes this single
        // Boolean; with nothing requested yet, nothing runs.
        if (isGranted) locationGrantedCallback?.invoke() else locationDeniedCallback?.invoke()
    }

    private fun openAppSettings() {
        try {
            // The "package:" URI built from this app's package name opens its own details screen,
            // where permissions can be turned back on.
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.packageName, null)
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            // Failure to start settings, such as no activity handling the intent, is only logged,
            // and the user stays on the current screen.
            Log.e(TAG, "Failed to open app settings", e)
        }
    }
}
