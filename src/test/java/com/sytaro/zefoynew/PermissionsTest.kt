/*
 * Checks the runtime-permission flow. On first run MainActivity asks for notifications and then
 * for location, saves a permissions_requested flag in shared preferences and logs the outcome.
 * SettingsActivity shows a status row per permission group; a row can request again or lead to the
 * app settings screen. Robolectric records each request as an intent started for a result. The
 * answer helper plays back the system's reply, so each request completes before the next one is
 * made, which keeps the notification-then-location order. PermissionManager is also driven
 * directly with no launchers.
 */
package com.sytaro.zefoynew

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sytaro.zefoynew.permissions.PermissionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    /**
     * A getter, so every use reads the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Opens the same preferences file that the app writes permissions_requested to.
     */
    private val prefs get() = app.getSharedPreferences("ZefoyPreferences", Context.MODE_PRIVATE)

    @Before fun setUp() = TestSupport.freshProcess()

    // The system's answer to the pending request, handed back the way the platform does it.
    private fun answer(activity: Activity, vararg expected: String, granted: Boolean) {
        // Takes the pending request for a result and also drops the matching plain started intent.
        // Robolectric records both, so the next answer call or nextStartedActivity check sees only
        // later intents.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).nextStartedActivity
        // The request must name exactly the expected permissions, in this order.
        assertEquals(expected.toList(), request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
        // Updates the app's permission state so that later permission checks agree with the reply.
        if (granted) shadowOf(app).grantPermissions(*expected) else shadowOf(app).denyPermissions(*expected)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, expected)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(expected.size) { result })
        // Delivers the reply under the key used for permission requests, so it reaches the
        // activity's registered request launcher.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data)
        TestSupport.idle()
    }

    private fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    /**
     * Opens settings through the bottom navigation item and builds SettingsActivity from the
     * intent MainActivity started.
     */
    private fun openSettings(): SettingsActivity {
        val main = TestSupport.launchMain().get()
        main.findViewById<View>(R.id.nav_settings).performClick()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        TestSupport.idle()
        return settings
    }

    @Test fun firstRunAsksNotificationsThenLocationAndSavesThatItAsked() {
        val main = TestSupport.launchMain().get()
        // No request is made right at launch; the first one comes after a delay.
        assertNull(shadowOf(main).lastRequestedPermission)
        TestSupport.idle(2000)
        answer(main, POST_NOTIFICATIONS, granted = true)
        // Location is requested only once the notification reply has arrived, and fine and coarse
        // are asked together.
        answer(main, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, granted = true)
        assertEquals("Thank you! All permissions granted.", ShadowToast.getTextOfLatestToast())
        assertTrue(prefs.getBoolean("permissions_requested", false))
        assertTrue(events().any { it.startsWith("logEvent: permissions_all_granted") })

        // With the flag saved, a second launch makes no request even after 3000 ms.
        val again = TestSupport.launchMain().get()
        TestSupport.idle(3000)
        assertNull(shadowOf(again).lastRequestedPermission)
    }

    @Test fun allAlreadyGrantedNeedsNoPrompt() {
        // When every permission is already held, no system prompt appears, yet the thank-you toast
        // and the saved flag still follow.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val main = TestSupport.launchMain().get()
        TestSupport.idle(2100)
        assertNull(shadowOf(main).lastRequestedPermission)
        assertEquals("Thank you! All permissions granted.", ShadowToast.getTextOfLatestToast())
        assertTrue(prefs.getBoolean("permissions_requested", false))
    }

    @Test fun someDeniedReportsBothListsAndStillSaves() {
        val main = TestSupport.launchMain().get()
        TestSupport.idle(2000)
        // With mixed results, the event lists groups by name, here granted=Location and
        // denied=Notification, and no toast is shown.
        answer(main, POST_NOTIFICATIONS, granted = false)
        answer(main, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, granted = true)
        assertTrue(events().any { it.startsWith("logEvent: permissions_some_denied") && "granted=Location" in it && "denied=Notification" in it })
        assertTrue(prefs.getBoolean("permissions_requested", false))
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test fun rationaleCancelCountsAsDeniedAndContinueAsks() {
        // With rationale flags set, a rationale dialog appears before each group's system prompt.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, true)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        val main = TestSupport.launchMain().get()
        TestSupport.idle(2000)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.permission_notification_rationale_message),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Cancelling the notification rationale skips that system prompt, counts notification as
        // denied and moves on to the location rationale.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestSupport.idle()
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(main).nextStartedActivity)
        val location = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.permission_location_rationale_message),
            location.findViewById<TextView>(android.R.id.message)!!.text.toString())
        location.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        answer(main, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, granted = false)
        // Both groups end up denied and are listed in the order they were asked:
        // Notification,Location.
        assertTrue(events().any { it.startsWith("logEvent: permissions_some_denied") && "denied=Notification,Location" in it })
        assertTrue(prefs.getBoolean("permissions_requested", false))
    }

    @Test fun withoutBothLaunchersNothingIsAskedAndBothAreDenied() {
        // A plain AppCompatActivity given null launchers cannot request anything, so every group
        // comes back denied at once and no request is started.
        val activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java).setup().get()
        var lists: Pair<List<String>, List<String>>? = null
        PermissionManager(activity, null, null).requestAllPermissions({}, { g, d -> lists = g to d })
        assertEquals(emptyList<String>() to listOf("Notification", "Location"), lists)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test fun settingsRowsShowStateRequestAndOfferAppSettings() {
        // With the flag already set, MainActivity makes no first-run request, so answer sees only
        // the requests made from settings.
        prefs.edit().putBoolean("permissions_requested", true).apply()
        val settings = openSettings()
        val notification = settings.findViewById<TextView>(R.id.notification_permission_status)!!
        val location = settings.findViewById<TextView>(R.id.location_permission_status)!!
        assertEquals("Not granted", location.text)
        assertEquals(settings.getColor(R.color.permission_denied), location.currentTextColor)

        // A denial keeps the row at Not granted and opens a dialog. Its positive button opens the
        // app details settings screen and logs permission_location_denied_settings.
        settings.findViewById<View>(R.id.location_permission_item)!!.performClick()
        answer(settings, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, granted = false)
        assertEquals("Not granted", location.text)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(settings.getString(R.string.permission_location_denied_message),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(settings).nextStartedActivity.action)
        assertTrue(events().any { it.startsWith("logEvent: permission_location_denied_settings") })

        // Asking again and granting turns the row to Granted, in the granted colour, with a toast.
        settings.findViewById<View>(R.id.location_permission_item)!!.performClick()
        answer(settings, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, granted = true)
        assertEquals("Granted", location.text)
        assertEquals(settings.getColor(R.color.permission_granted), location.currentTextColor)
        assertEquals("Location permission granted", ShadowToast.getTextOfLatestToast())

        settings.findViewById<View>(R.id.notification_permission_item)!!.performClick()
        answer(settings, POST_NOTIFICATIONS, granted = true)
        assertEquals("Granted", notification.text)
        assertEquals(settings.getString(R.string.settings_notifications_enabled), ShadowToast.getTextOfLatestToast())

        // Tapping a row that is already granted only shows a toast and starts nothing.
        settings.findViewById<View>(R.id.notification_permission_item)!!.performClick()
        assertEquals(settings.getString(R.string.settings_permission_already_granted), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(settings).nextStartedActivity)
    }
}
