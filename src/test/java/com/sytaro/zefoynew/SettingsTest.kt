/*
 * Drives the settings screen the way a user reaches it: each test resets process state, opens the
 * main screen, taps the Settings tab and builds SettingsActivity from the intent that tap started.
 * Rows are clicked through a helper that then drains the main looper. Results are read back from
 * shared preferences, shadow toasts and dialogs, started intents, and analytics lines logged under
 * the FirebaseAnalytics tag. The reset test also traps the process exit with a temporary security
 * manager, so that the restart intent sent before the exit can still be checked.
 */
package com.sytaro.zefoynew

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.sytaro.zefoynew.ads.ConsentFormDismissHandler
import com.sytaro.zefoynew.ui.splash.SplashActivity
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
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Opens a private preferences store by name. The default is the store the settings tests write
     * and check; the reset test also passes the onboarding store to prove that both are wiped.
     */
    private fun prefs(name: String = "ZefoyPreferences") = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Before fun setUp() {
        TestSupport.freshProcess()
        // Seeds one key before launch. The reset tests use it as a marker: the store is empty
        // after confirming and still holds true after cancelling.
        prefs().edit().putBoolean("permissions_requested", true).apply()
    }

    // Main screen → Settings tab → the running SettingsActivity.
    private fun openSettings(): SettingsActivity {
        val main = TestSupport.launchMain().get()
        main.findViewById<View>(R.id.nav_settings)!!.performClick()
        // nextStartedActivity takes the intent off the shadow's queue. The same intent is then
        // handed to buildActivity, so the screen is created with whatever the tab put in it.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        // setup() takes the activity through create, start and resume. The idle that follows runs
        // whatever the screen posted while starting.
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get().also { TestSupport.idle() }
    }

    private fun click(activity: SettingsActivity, id: Int) {
        activity.findViewById<View>(id)!!.performClick()
        // Drains the main looper after the click, so dialogs, toasts and posted work exist before
        // the test asserts on them.
        TestSupport.idle()
    }

    private fun dialogMessage(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * Each message looks like "logEvent: <name> ..."; tests match events on that prefix.
     */
    private fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    @Test fun toolbarBackClosesAndInsetsPadTheScreen() {
        val settings = openSettings()
        val content = settings.findViewById<View>(android.R.id.content)
        // Sends system-bar insets of 24 at the top and 48 at the bottom; the screen is expected to
        // turn them into content padding of the same sizes.
        ViewCompat.dispatchApplyWindowInsets(content, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build())
        assertEquals(24, content.paddingTop)
        assertEquals(48, content.paddingBottom)
        val toolbar = settings.findViewById<MaterialToolbar>(R.id.toolbar)!!
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(settings.isFinishing)
    }

    @Test fun notificationsSwitchShowsSavedValueAndSavesToggles() {
        val settings = openSettings()
        val switch = settings.findViewById<SwitchCompat>(R.id.notifications_switch)!!
        // Nothing has been saved yet, so the switch starts checked.
        assertTrue(switch.isChecked)
        // A click on the whole row toggles the switch. Reading with a default of true, then
        // getting false, proves the false was written.
        click(settings, R.id.notifications_item)
        assertFalse(switch.isChecked)
        assertFalse(prefs().getBoolean("notifications_enabled", true))
        // A click on the switch itself also saves. The default is false this time, so reading true
        // proves the write.
        switch.performClick()
        assertTrue(prefs().getBoolean("notifications_enabled", false))
        prefs().edit().putBoolean("notifications_enabled", false).apply()
        // A second instance is built directly, without the tab, to show the screen reads the
        // stored false when it is created.
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertFalse(again.findViewById<SwitchCompat>(R.id.notifications_switch)!!.isChecked)
    }

    @Test fun privacyOptionsRowShowsOnlyWhenRequired() {
        val settings = openSettings()
        assertEquals(View.GONE, settings.findViewById<View>(R.id.privacy_options_item)!!.visibility)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.privacy_options_divider)!!.visibility)
        // The flag makes the consent library report that privacy options are required. A second
        // instance is built after setting it, and that instance shows both the row and its
        // divider.
        UserMessagingPlatform.privacyOptionsRequiredForTest = true
        val required = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, required.findViewById<View>(R.id.privacy_options_item)!!.visibility)
        assertEquals(View.VISIBLE, required.findViewById<View>(R.id.privacy_options_divider)!!.visibility)
    }

    @Test fun privacyOptionsFormDismissalToastsUpdatedOrTheError() {
        UserMessagingPlatform.privacyOptionsRequiredForTest = true
        val settings = openSettings()
        // In this setup the form is dismissed without an error, and the screen toasts the
        // "updated" string.
        click(settings, R.id.privacy_options_item)
        assertEquals(settings.getString(R.string.settings_privacy_options_updated), ShadowToast.getTextOfLatestToast())
        // The error path is reached by calling the dismiss handler directly with a FormError. The
        // toast shows the error's message, and a privacy_options_form_error event is logged.
        ConsentFormDismissHandler(settings, 1).onConsentFormDismissed(FormError(2, "Form unavailable"))
        assertEquals("Form unavailable", ShadowToast.getTextOfLatestToast())
        assertTrue(events().any { it.startsWith("logEvent: privacy_options_form_error") })
    }

    @Test fun aboutShowsTheVersionAndCloses() {
        val settings = openSettings()
        click(settings, R.id.about_item)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The about text is formatted with "1.0", the version name this test build carries.
        assertEquals(settings.getString(R.string.about_message, "1.0"), dialogMessage(dialog))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertFalse(dialog.isShowing)
    }

    @Test fun privacyPolicyAndTermsOpenTheirPagesOrToastWithoutAnApp() {
        val settings = openSettings()
        click(settings, R.id.privacy_policy_item)
        // The privacy policy row starts an intent whose data is the privacy_policy_url string.
        assertEquals(settings.getString(R.string.privacy_policy_url), shadowOf(settings).nextStartedActivity.dataString)
        click(settings, R.id.terms_of_service_item)
        val terms = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, terms.action)
        assertEquals(settings.getString(R.string.terms_of_service_url), terms.dataString)
        // checkActivities(true) makes startActivity throw when nothing resolves the intent. The
        // next terms click therefore falls into the screen's error path and toasts
        // unable_to_open_link.
        shadowOf(app).checkActivities(true)
        click(settings, R.id.terms_of_service_item)
        assertEquals(settings.getString(R.string.unable_to_open_link), ShadowToast.getTextOfLatestToast())
    }

    @Test fun shareOpensAChooserWithTheShareText() {
        val settings = openSettings()
        click(settings, R.id.share_app_item)
        val chooser = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real share intent in EXTRA_INTENT. The untyped
        // getParcelableExtra is deprecated, hence the suppression.
        @Suppress("DEPRECATION") val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // Only the start of the share text is fixed.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Check out ZEFOY"))
    }

    @Test fun resetConfirmClearsDataToastsAndRestartsFromTheLauncher() {
        // Seeds the onboarding store, so the reset has to clear a second store and not just the
        // main one.
        prefs("onboarding_prefs").edit().putBoolean("done", true).apply()
        val settings = openSettings()
        click(settings, R.id.reset_app_item)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(settings.getString(R.string.reset_app_message), dialogMessage(dialog))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        // Both stores are empty after confirming, including the permissions_requested key seeded
        // in setUp.
        assertTrue(prefs().all.isEmpty())
        assertTrue(prefs("onboarding_prefs").all.isEmpty())
        assertEquals(settings.getString(R.string.reset_app_success), ShadowToast.getTextOfLatestToast())
        // The restart is not immediate: nothing has been started right after the confirm click.
        assertNull(shadowOf(settings).nextStartedActivity)
        // Letting 1000 ms of app time pass runs the delayed restart. It starts the splash and then
        // exits with status 0, which the trap returns instead of ending the JVM.
        val exit = exitStatusWhile { TestSupport.idle(1000) }
        assertEquals(0, exit)
        val restart = shadowOf(settings).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, restart.component!!.className)
        // Both CLEAR_TASK and NEW_TASK must be set, so the splash opens in a new task and the old
        // one is cleared.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 && restart.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(settings.isFinishing)
    }

    @Test fun resetCancelKeepsDataAndLogs() {
        val settings = openSettings()
        click(settings, R.id.reset_app_item)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Waits the same 1000 ms as the confirm path, so a delayed restart would have had time to
        // show up.
        TestSupport.idle(1000)
        assertFalse(dialog.isShowing)
        assertTrue(prefs().getBoolean("permissions_requested", false))
        assertTrue(events().any { it.startsWith("logEvent: settings_reset_app_cancelled") })
        assertNull(shadowOf(settings).nextStartedActivity)
    }

    // The restart ends the process (Runtime.exit): turn that into an exception for the test and give its status.
    @Suppress("DEPRECATION")
    private fun exitStatusWhile(block: () -> Unit): Int? {
        // Keeps the current manager so the finally block can put it back for later tests.
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            // Allows every other permission check, so only exit is blocked.
            override fun checkPermission(perm: java.security.Permission) {}
            // Runtime.exit asks the security manager before halting. Throwing here keeps the JVM
            // alive and carries the status in the message.
            override fun checkExit(status: Int) = throw SecurityException("$status")
        })
        // Returns the status parsed from the message, or null when the block ends without exiting.
        // setSecurityManager is deprecated, hence the suppression.
        try { block() } catch (e: SecurityException) { return e.message!!.toInt() } finally { System.setSecurityManager(previous) }
        return null
    }
}
