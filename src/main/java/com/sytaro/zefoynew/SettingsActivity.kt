/*
 * Builds the settings screen: onCreate restores the notifications toggle from the ZefoyPreferences
 * store, fills in the permission status labels and gives each row a click listener. The permission
 * rows pass a numeric code, this activity and their status label to PermissionClickListener. The
 * other rows pass this activity and a code to SettingsClickListener. The two permission launchers
 * are registered as fields and handed to PermissionManager, so permission results come back to
 * their callbacks, which refresh the labels through updatePermissionStatus.
 */
package com.sytaro.zefoynew

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import com.google.android.material.appbar.MaterialToolbar
import com.sytaro.zefoynew.ads.GoogleMobileAdsConsentManager
import com.sytaro.zefoynew.firebase.FirebaseManager
import com.sytaro.zefoynew.permissions.PermissionManager
import app.ui.PermissionClickListener
import app.ui.SettingsClickListener
import initializers.StartupListener

class SettingsActivity : AppCompatActivity() {

    /**
     * These lateinit fields are only assigned in onCreate, so reading any of them before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var firebaseManager: FirebaseManager
    lateinit var permissionManager: PermissionManager
    private lateinit var preferences: SharedPreferences
    lateinit var notificationsSwitch: SwitchCompat
    lateinit var googleMobileAdsConsentManager: GoogleMobileAdsConsentManager

    private companion object {
        private const val TAG = "SettingsActivity"
    }

    /**
     * Exposes the private TAG value outside the class.
     */
    val logTag: String = TAG

    // Permission launchers
    private val locationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
            val permissionStatus = findViewById<TextView>(R.id.location_permission_status)
            // The callback's results are ignored. The label is re-read from PermissionManager so
            // it shows the current permission state.
            updatePermissionStatus(permissionStatus, permissionManager.isLocationPermissionGranted())
            // The granted flag passed here is re-checked through PermissionManager, not taken from
            // the result map the callback receives.
            permissionManager.onLocationPermissionResult(permissionManager.isLocationPermissionGranted())
        }

    /**
     * registerForActivityResult must run before the activity reaches STARTED; as a field
     * initializer it runs while the activity is being constructed.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            val permissionStatus = findViewById<TextView>(R.id.notification_permission_status)
            // The label shows the re-checked permission state, while
            // onNotificationPermissionResult receives the launcher's own isGranted value.
            updatePermissionStatus(
                permissionStatus,
                permissionManager.isNotificationPermissionGranted()
            )
            permissionManager.onNotificationPermissionResult(isGranted)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set up edge-to-edge display
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_settings)

        firebaseManager = FirebaseManager.getInstance(this)
        preferences = getSharedPreferences("ZefoyPreferences", MODE_PRIVATE)
        // PermissionManager must exist before the updatePermissionStatus calls further down, which
        // query it for the current grants.
        permissionManager =
            PermissionManager(this, notificationPermissionLauncher, locationPermissionLauncher)
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(applicationContext)

        // Apply window insets
        val content = findViewById<View>(android.R.id.content)
        ViewCompat.setOnApplyWindowInsetsListener(content, StartupListener())

        // Set up toolbar navigation
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        // Setup notifications switch and item
        val notificationsItem = findViewById<LinearLayout>(R.id.notifications_item)
        notificationsSwitch = findViewById(R.id.notifications_switch)
        
        // Load saved preference
        val notificationsEnabled = preferences.getBoolean("notifications_enabled", true)
        // The checked state is restored before the change listener is attached, so restoring it
        // does not write the value back. A missing key reads as true, so the switch starts on.
        notificationsSwitch.isChecked = notificationsEnabled
        
        // Setup switch listener
        notificationsSwitch.setOnCheckedChangeListener { _, isChecked ->
            preferences.edit().putBoolean("notifications_enabled", isChecked).apply()
        }
        
        // Setup notifications item click
        notificationsItem.setOnClickListener(SettingsClickListener(this, 3))

        // Setup notification permission item click
        val notificationPermissionItem = findViewById<LinearLayout>(R.id.notification_permission_item)
        val notificationPermissionStatus = findViewById<TextView>(R.id.notification_permission_status)
        updatePermissionStatus(
            notificationPermissionStatus,
            permissionManager.isNotificationPermissionGranted()
        )
        
        // The ?. skips wiring if the layout has no such view. Rows looked up without it, such as
        // the about row, would throw NullPointerException if their view were missing.
        notificationPermissionItem?.setOnClickListener(
            PermissionClickListener(1, this, notificationPermissionStatus)
        )

        // Setup location permission item click
        val locationPermissionItem = findViewById<LinearLayout>(R.id.location_permission_item)
        val locationPermissionStatus = findViewById<TextView>(R.id.location_permission_status)
        updatePermissionStatus(
            locationPermissionStatus,
            permissionManager.isLocationPermissionGranted()
        )
        
        locationPermissionItem?.setOnClickListener(
            PermissionClickListener(0, this, locationPermissionStatus)
        )

        // Setup privacy options item click
        val privacyOptionsItem = findViewById<LinearLayout>(R.id.privacy_options_item)
        val privacyOptionsDivider = findViewById<View>(R.id.privacy_options_divider)
        
        // Show privacy options only when required
        if (googleMobileAdsConsentManager.isPrivacyOptionsRequired) {
            privacyOptionsItem?.visibility = View.VISIBLE
            privacyOptionsDivider?.visibility = View.VISIBLE
            Log.d(TAG, "Privacy options are required - showing in settings")
        } else {
            privacyOptionsItem?.visibility = View.GONE
            privacyOptionsDivider?.visibility = View.GONE
            Log.d(TAG, "Privacy options not required - hiding from settings")
        }
        
        privacyOptionsItem?.setOnClickListener(SettingsClickListener(this, 5))

        // Setup about item click
        val aboutItem = findViewById<LinearLayout>(R.id.about_item)
        aboutItem.setOnClickListener(SettingsClickListener(this, 6))

        // Setup privacy policy item click
        val privacyPolicyItem = findViewById<LinearLayout>(R.id.privacy_policy_item)
        privacyPolicyItem.setOnClickListener(SettingsClickListener(this, 0))

        // Setup terms of service item click
        val termsOfServiceItem = findViewById<LinearLayout>(R.id.terms_of_service_item)
        termsOfServiceItem.setOnClickListener(SettingsClickListener(this, 7))

        // Setup share app item click
        val shareAppItem = findViewById<LinearLayout>(R.id.share_app_item)
        shareAppItem?.setOnClickListener(SettingsClickListener(this, 4))
        
        // Setup reset app item click
        val resetAppItem = findViewById<LinearLayout>(R.id.reset_app_item)
        resetAppItem.setOnClickListener(SettingsClickListener(this, 1))
        
        // Track screen view
        firebaseManager.logScreenView("SettingsActivity", "Settings")

        Log.d(TAG, "SettingsActivity created")
    }
    
    fun openUrl(url: String) {
        try {
            // Uri.parse does not validate the string. A malformed or unhandled URI fails in
            // startActivity, for example with ActivityNotFoundException.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // Starts the viewer in a new task instead of on top of this activity's task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            Log.d(TAG, "Opened URL: $url")
        } catch (e: Exception) {
            // Every exception is caught, so a bad link only logs and shows a short toast instead
            // of crashing the screen.
            Log.e(TAG, "Failed to open URL: $url", e)
            Toast.makeText(this, getString(R.string.unable_to_open_link), Toast.LENGTH_SHORT).show()
        }
    }
    
    fun updatePermissionStatus(statusTextView: TextView?, isGranted: Boolean) {
        // A null view turns both calls into no-ops. The status words are fixed English strings,
        // while the colours come from resources.
        statusTextView?.text = if (isGranted) "Granted" else "Not granted"
        statusTextView?.setTextColor(
            if (isGranted) getColor(R.color.permission_granted) 
            else getColor(R.color.permission_denied)
        )
    }
}
