/*
 * Exercises MainActivity's unauthorized overlay, the remote-config announcement dialog and
 * notification links under Robolectric. A failure shows the overlay whether it comes from the auth
 * server at splash, a WebView HTTP error on the main frame, or a direct
 * AuthStateManager.markAuthenticationFailed call. A later successful splash run hides the overlay
 * again. Remote config JSON is fed in through TestSupport.remoteConfig. For announcements it is
 * also fetched and saved through FirebaseManager before MainActivity launches. Analytics events
 * are read back from the FirebaseAnalytics log tag.
 */
package com.sytaro.zefoynew

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.airbnb.lottie.LottieAnimationView
import com.sytaro.zefoynew.auth.AuthStateManager
import com.sytaro.zefoynew.data.preferences.PreferencesManager
import com.sytaro.zefoynew.firebase.FirebaseManager
import com.sytaro.zefoynew.ui.splash.SplashActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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

/** MainActivity's unauthorized overlay, remote-config announcement and notification links. */
@RunWith(RobolectricTestRunner::class)
class OverlayAnnouncementTest {
    /**
     * A getter, so every use reads the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = TestSupport.freshProcess()

    @Test
    fun authServerRefusalShowsOverlayUntilAuthRecovers() {
        // Two replies are served in order. The first auth request gets 403. The second gets a JSON
        // body whose url points back at this server, which lets the later splash run succeed.
        val server = MockWebServer().apply { start() }
        server.enqueue(MockResponse().setResponseCode(403))
        server.enqueue(MockResponse().setBody("""{"url": "${server.url("/ticket/1")}"}"""))
        TestSupport.remoteConfig("""{"auth_url": "${server.url("/auth")}", "boosterv3": "https://booster.example/"}""")
        // Marks first launch as done so that splash routes to MainActivity rather than to
        // onboarding.
        PreferencesManager(app).setFirstLaunchCompleted()

        // MainActivity is built from the intent that splash started after it met the 403.
        val main = Robolectric.buildActivity(MainActivity::class.java, splash()).setup().get()
        TestSupport.idle(500)
        assertTrue(overlayShown(main))
        // The loading overlay is gone even though auth failed, so only the unauthorized overlay
        // covers the page.
        assertEquals(View.GONE, main.requireViewById<View>(R.id.loading_overlay).visibility)
        assertTrue(lockPlays(main))
        // The logged event must carry the auth error text that includes the 403 status.
        assertTrue(events().any { "unauthorized_access_detected" in it && "auth_error=Auth failed: HTTP 403" in it })

        // A second splash run takes the second queued reply. The overlay on the MainActivity
        // opened earlier must then hide, without a new MainActivity being built.
        splash()
        TestSupport.idle(200)
        assertFalse(overlayShown(main))
        server.shutdown()
    }

    @Test
    fun webViewAuthFailureAndLaterAuthFailureShowOverlayAndCloseHidesIt() {
        val main = TestSupport.launchMain().get()
        val webView = main.requireViewById<WebView>(R.id.webview)
        // Reports a 401 for the main-frame request straight to the WebView's client, as a failed
        // page load would.
        shadowOf(webView).webViewClient.onReceivedHttpError(webView, mainFrameRequest(),
            WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", emptyMap(), null))
        assertTrue(overlayShown(main))

        main.requireViewById<View>(R.id.btn_close_unauthorized).performClick()
        assertFalse(overlayShown(main))

        // Closing the overlay does not silence later failures: a new failure must show it again.
        AuthStateManager.markAuthenticationFailed("Network error: timeout")
        TestSupport.idle()
        assertTrue(overlayShown(main))
    }

    @Test
    fun aListenerThatRemovesItselfWhenNotifiedLeavesTheOverlayShown() {
        AuthStateManager.addListener(object : AuthStateManager.AuthStateListener {
            override fun onAuthenticationFailed(error: String) = AuthStateManager.removeListener(this)
            override fun onAuthenticationRecovered() {}
        })
        val main = TestSupport.launchMain().get()
        AuthStateManager.markAuthenticationFailed("Network error: timeout")
        TestSupport.idle()
        assertTrue(overlayShown(main))
    }

    @Test
    fun overlayButtonsOpenStoreTelegramAndSettings() {
        val main = TestSupport.launchMain().get()
        // nextStartedActivity takes each intent off the queue, so every assertion sees only the
        // intent from its own click.
        main.requireViewById<View>(R.id.btn_download_playstore).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=com.sytaro.zefoynew",
            shadowOf(main).nextStartedActivity.dataString)
        main.requireViewById<View>(R.id.btn_unauthorized_settings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        main.requireViewById<View>(R.id.btn_unauthorized_telegram).performClick()
        // With nothing able to handle the link, no activity starts and a toast explains why.
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals("Telegram app not installed. Please install Telegram from Play Store.", ShadowToast.getTextOfLatestToast())
        // Once an https handler exists, the same button opens the channel link.
        installBrowser()
        main.requireViewById<View>(R.id.btn_unauthorized_telegram).performClick()
        assertEquals("https://t.me/ExampleChannel", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun announcementShowsOnceAndItsButtonOpensTheUrl() {
        // Saves an announcement with id 7 before launch, so MainActivity shows it on its first
        // start.
        announcement(title = "News")
        installBrowser()
        val main = TestSupport.launchMain().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("News", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString())
        assertEquals("Hello", dialog.findViewById<TextView>(android.R.id.message)?.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply { assertEquals("Open", text.toString()) }.performClick()
        TestSupport.idle()
        assertEquals("https://t.me/news", shadowOf(main).nextStartedActivity.dataString)
        assertFalse(dialog.isShowing)

        // A second launch with the same announcement id shows no new dialog, so the count of shown
        // dialogs stays at 1.
        TestSupport.launchMain()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun announcementUrlWithNoAppToastsAndStillCountsAsShown() {
        announcement(title = "News")
        val main = TestSupport.launchMain().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        // No https handler is registered, so the link cannot open. Id 7 is still saved as shown,
        // so the announcement will not come back.
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals("No app available to open this link. Please install Telegram or a browser.", ShadowToast.getTextOfLatestToast())
        assertEquals(7L, PreferencesManager(app).getLastShownAnnouncementId())
    }

    @Test
    fun announcementWithAnEmptyTitleIsSkipped() {
        // An empty title alone is enough for no dialog to be shown.
        announcement(title = "")
        TestSupport.launchMain()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun notificationLinkLoadsItsUrlAndUpdateNotificationToasts() {
        // A type of webview_navigation makes MainActivity load the given url in its WebView.
        val link = Intent(app, MainActivity::class.java).putExtra("type", "webview_navigation").putExtra("url", "https://zefoy.com/n")
        val main = TestSupport.launchMain(link).get()
        assertEquals("https://zefoy.com/n", shadowOf(main.requireViewById<WebView>(R.id.webview)).lastLoadedUrl)

        TestSupport.launchMain(Intent(app, MainActivity::class.java).putExtra("type", "app_update"))
        assertEquals("App update available!", ShadowToast.getTextOfLatestToast())
        // Each of the two notification intents logs notification_opened once, giving a count of 2.
        assertEquals(2, events().count { "notification_opened" in it })
    }

    // Runs the splash screen (remote config, then the auth server) and returns the screen it starts.
    private fun splash(): Intent? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        // The 15000 ms limit leaves splash time to finish both remote config and the auth request
        // before it starts a screen.
        TestSupport.idleUntil(15000) { shadowOf(splash).nextStartedActivity?.also { next = it } != null }
        return next
    }

    private fun announcement(title: String) {
        // Every field is fixed except the title: id 7, button text Open, and a url action pointing
        // at an https link.
        TestSupport.remoteConfig("""{"announcement": true, "announcement_id": 7, "announcement_title": "$title",
            "announcement_message": "Hello", "announcement_button_text": "Open",
            "announcement_button_action": "url", "announcement_button_url": "https://t.me/news"}""")
        var fetched = false
        // Waiting for the fetch callback ensures the announcement is saved before MainActivity is
        // launched and reads it.
        FirebaseManager.getInstance(app).fetchRemoteConfigAndSave { fetched = true }
        TestSupport.idleUntil { fetched }
    }

    /**
     * Registers one activity that accepts VIEW intents in the DEFAULT category with the https
     * scheme, which is enough for https links to resolve.
     */
    private fun installBrowser() = ComponentName("browser", "browser.Main").let {
        shadowOf(app.packageManager).addActivityIfNotPresent(it)
        shadowOf(app.packageManager).addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
    }

    private fun overlayShown(main: MainActivity) = main.requireViewById<View>(R.id.unauthorized_overlay).visibility == View.VISIBLE

    // Robolectric never makes the drawable visible; a play request waits for that, so make it visible here.
    private fun lockPlays(main: MainActivity): Boolean {
        val lock = main.requireViewById<LottieAnimationView>(R.id.lottie_lock)
        lock.drawable.setVisible(true, false)
        return lock.isAnimating
    }

    /**
     * Messages logged under the FirebaseAnalytics tag, oldest first, for matching event names and
     * parameters.
     */
    private fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    /**
     * A main-frame GET for the page url set in remote config, passed to onReceivedHttpError so the
     * error counts as concerning the page itself.
     */
    private fun mainFrameRequest() = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("https://booster.example/")
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
