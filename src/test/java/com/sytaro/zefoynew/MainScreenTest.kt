/*
 * Tests MainActivity's screen, starting with which URL the WebView loads first. That can be a
 * ticket from the intent, a cached ticket, a URL cached in remote_config_cache or the booster
 * fallback, with pro parameters for subscribers. It also covers what each bottom tab loads or
 * starts, the custom tab opened 10 seconds after a page finishes, and the channel button that
 * falls back from app to app to the browser. Back handling, the loading overlay, load errors,
 * target-blank links and system bar insets are covered as well. Helpers read the last loaded URL
 * and started activities through Robolectric's shadows.
 */
package com.sytaro.zefoynew

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = TestSupport.freshProcess()

    /**
     * Writes the URL keys straight into remote_config_cache and commits them synchronously, so the
     * activity launched next can read them.
     */
    private fun cache(vararg urls: Pair<String, String>) =
        app.getSharedPreferences("remote_config_cache", Context.MODE_PRIVATE).edit().apply { urls.forEach { putString(it.first, it.second) } }.commit()

    /**
     * The ticket_url extra decides the first page when present.
     */
    private fun ticketIntent() = Intent(app, MainActivity::class.java).putExtra("ticket_url", "https://t.example/ticket/1")

    private fun subscribe() {
        // The purchase token "tok" is what appears as p_token in the loaded URLs.
        BillingClient.purchasesForTest = listOf(Purchase(listOf("zefoy_pro"), Purchase.PurchaseState.PURCHASED, "tok", true))
    }

    private fun MainActivity.webView(): WebView = findViewById(R.id.webview)
    private fun MainActivity.loaded() = shadowOf(webView()).lastLoadedUrl
    /**
     * Clicks a bottom tab and lets its work run for 100 ms.
     */
    private fun MainActivity.tab(id: Int) = findViewById<View>(id).performClick().also { TestSupport.idle(100) }
    private fun MainActivity.started() = shadowOf(this).nextStartedActivity
    /**
     * Drains every started activity and keeps the URLs of ACTION_VIEW ones. Each started() call
     * pops one, so a second call finds the list used up.
     */
    private fun MainActivity.viewed() = generateSequence { started() }.filter { it.action == Intent.ACTION_VIEW }.map { it.data.toString() }.toList()

    /**
     * Makes the package resolve the channel link, so the activity sees that app as installed.
     */
    private fun installHandler(pkg: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/ExampleChannel")).setPackage(pkg),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } },
    )

    @Test fun fromTheSplashTheUrlsOfRemoteConfigLoad() {
        app.getSharedPreferences("ZefoyPreferences", Context.MODE_PRIVATE).edit().putBoolean("first_launch_completed", true).commit()
        // The three keys are the ones the booster, zefoy and freer tabs read: boosterv3, zefoy2
        // and freer2.
        TestSupport.remoteConfig("""{"boosterv3": "https://booster.example/v3/", "zefoy2": "https://zefoy.example/?v=", "freer2": "https://freer.example/"}""")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        // Polls up to 10 seconds for the intent the splash starts. next keeps the first one found,
        // because nextStartedActivity is used up when read.
        TestSupport.idleUntil(10_000) { next = next ?: shadowOf(splash).nextStartedActivity; next != null }
        val a = TestSupport.launchMain(next).get()
        assertEquals("https://booster.example/v3/", a.loaded())
        a.tab(R.id.nav_zefoy)
        // The zefoy URL is the configured prefix with 95 appended.
        assertEquals("https://zefoy.example/?v=95", a.loaded())
        a.tab(R.id.nav_freer)
        assertEquals("https://freer.example/", a.loaded())
    }

    @Test fun theTicketFromTheIntentIsTheDefaultPage() {
        cache("boosterv3" to "https://booster.example/")
        // The intent's ticket wins even though a booster URL is cached.
        assertEquals("https://t.example/ticket/1", TestSupport.launchMain(ticketIntent()).get().loaded())
    }

    @Test fun aCachedTicketIsLoadedAndCleared() {
        val authCache = app.getSharedPreferences("auth_cache", Context.MODE_PRIVATE)
        authCache.edit().putString("ticket_url", "https://t.example/cached").commit()
        assertEquals("https://t.example/cached", TestSupport.launchMain().get().loaded())
        // The cached ticket is used once; it is removed after loading.
        assertNull(authCache.getString("ticket_url", null))
    }

    @Test fun withoutRemoteConfigTheBoosterFallbackLoads() {
        // Nothing is cached, so the booster fallback URL is loaded.
        assertEquals("https://booster.example/", TestSupport.launchMain().get().loaded())
    }

    @Test fun aSubscriberGetsProParametersOnTheTicket() {
        subscribe()
        // On a ticket, a subscriber gets toPro=1 and the purchase token as query parameters.
        assertEquals("https://t.example/ticket/1?toPro=1&p_token=tok", TestSupport.launchMain(ticketIntent()).get().loaded())
    }

    @Test fun aSubscriberGetsTheProPathOnTheBoosterUrl() {
        subscribe()
        cache("boosterv3" to "https://booster.example/")
        // On the booster URL, a subscriber gets a pro path segment and the token as a query
        // parameter.
        assertEquals("https://booster.example/pro?p_token=tok", TestSupport.launchMain().get().loaded())
    }

    @Test fun zefoyTabAppendsTheVersionAndOpensACustomTabTenSecondsAfterThePageFinished() {
        cache("zefoy2" to "https://zefoy.example/?v=")
        val a = TestSupport.launchMain().get()
        a.tab(R.id.nav_zefoy)
        assertEquals("https://zefoy.example/?v=95", a.loaded())
        shadowOf(a.webView()).webViewClient.onPageFinished(a.webView(), a.loaded())
        // The delay starts when the page finishes. At 9.5 seconds nothing has opened, and by 10.5
        // seconds one ACTION_VIEW intent has opened.
        TestSupport.idle(9_500)
        assertEquals(emptyList<String>(), a.viewed())
        TestSupport.idle(1_000)
        assertEquals(listOf("https://zefoy.com"), a.viewed())
    }

    @Test fun freerTabUsesItsUrlAsIsOrTheZefoyFallbackAndOpensFreerInACustomTab() {
        cache("freer2" to "https://freer.example/")
        val a = TestSupport.launchMain().get()
        a.tab(R.id.nav_freer)
        assertEquals("https://freer.example/", a.loaded())
        cache("freer2" to "")
        a.tab(R.id.nav_booster)
        a.tab(R.id.nav_freer)
        // An empty freer2 value counts as missing, so the zefoy fallback URL loads; going through
        // the booster tab first makes the freer tab load again.
        assertEquals("https://zefoy.com/", a.loaded())
        shadowOf(a.webView()).webViewClient.onPageFinished(a.webView(), a.loaded())
        TestSupport.idle(10_500)
        // The custom tab opened is freer's, even though the page loaded was the zefoy fallback.
        assertEquals(listOf("https://freer.es"), a.viewed())
    }

    @Test fun boosterTabLoadsBoosterAndCancelsAPendingCustomTab() {
        cache("boosterv3" to "https://booster.example/")
        val a = TestSupport.launchMain().get()
        a.tab(R.id.nav_zefoy)
        a.tab(R.id.nav_booster)
        assertEquals("https://booster.example/", a.loaded())
        shadowOf(a.webView()).webViewClient.onPageFinished(a.webView(), a.loaded())
        // After switching to booster, finishing the page opens nothing within 11 seconds.
        TestSupport.idle(11_000)
        assertEquals(emptyList<String>(), a.viewed())
    }

    @Test fun proAndSettingsTabsCancelAPendingCustomTab() {
        val a = TestSupport.launchMain().get()
        for (tab in listOf(R.id.nav_pro, R.id.nav_settings)) {
            a.tab(R.id.nav_zefoy)
            // Here the zefoy page finishes before leaving, so a custom tab is pending when pro or
            // settings is tapped, and neither tab lets it open.
            shadowOf(a.webView()).webViewClient.onPageFinished(a.webView(), a.loaded())
            a.tab(tab)
            TestSupport.idle(11_000)
            assertEquals(emptyList<String>(), a.viewed())
        }
    }

    @Test fun settingsTabOpensSettings() {
        val a = TestSupport.launchMain().get()
        a.tab(R.id.nav_settings)
        // The settings tab starts SettingsActivity rather than loading a page.
        assertEquals(SettingsActivity::class.java.name, a.started()?.component?.className)
    }

    @Test fun telegramButtonOpensTheTelegramApp() {
        installHandler("org.telegram.messenger")
        val a = TestSupport.launchMain().get()
        a.findViewById<View>(R.id.fab_telegram).performClick()
        // The click targets the installed app's package directly.
        assertEquals("org.telegram.messenger", a.started()?.`package`)
    }

    @Test fun telegramButtonFallsBackToTelegramXThenTheBrowser() {
        installHandler("org.thunderdog.challegram")
        val a = TestSupport.launchMain().get()
        a.findViewById<View>(R.id.fab_telegram).performClick()
        assertEquals("org.thunderdog.challegram", a.started()?.`package`)
        shadowOf(app.packageManager).removeResolveInfosForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/ExampleChannel")).setPackage("org.thunderdog.challegram"),
            "org.thunderdog.challegram",
        )
        // With the second app's handler removed, no app handles the link, so it goes to the
        // browser as an intent with no package.
        a.findViewById<View>(R.id.fab_telegram).performClick()
        val browser = a.started()!!
        assertNull(browser.`package`)
        assertEquals("https://t.me/ExampleChannel", browser.data.toString())
    }

    @Test fun telegramButtonToastsWhenNothingCanOpenTheLink() {
        val a = TestSupport.launchMain().get()
        // checkActivities(true) makes startActivity throw when nothing resolves, so the click ends
        // in the toast.
        shadowOf(app).checkActivities(true)
        a.findViewById<View>(R.id.fab_telegram).performClick()
        assertEquals(a.getString(R.string.unable_to_open_link), ShadowToast.getTextOfLatestToast())
    }

    @Test fun backGoesBackInTheWebViewElseFinishes() {
        val a = TestSupport.launchMain().get()
        shadowOf(a.webView()).setCanGoBack(true)
        // While the WebView can go back, back goes back in it and keeps the activity; only when it
        // cannot does the activity finish.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(a.webView()).goBackInvocations)
        assertFalse(a.isFinishing)
        shadowOf(a.webView()).setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun loadingOverlayShowsWhileAPageLoads() {
        val a = TestSupport.launchMain().get()
        val client = shadowOf(a.webView()).webViewClient
        client.onPageStarted(a.webView(), "https://booster.example", null)
        // The overlay is visible from page start and hidden at page finish.
        assertEquals(View.VISIBLE, a.loadingOverlay.visibility)
        client.onPageFinished(a.webView(), "https://booster.example")
        assertEquals(View.GONE, a.loadingOverlay.visibility)
    }

    @Test fun aMainFrameLoadErrorHidesTheOverlayToastsAndLogsANetworkError() {
        val a = TestSupport.launchMain().get()
        val client = shadowOf(a.webView()).webViewClient
        client.onPageStarted(a.webView(), "https://booster.example", null)
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://booster.example")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A main-frame error's description is what both the toast and the network_error event
        // carry.
        client.onReceivedError(a.webView(), request, object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        assertEquals(View.GONE, a.loadingOverlay.visibility)
        assertEquals(a.getString(R.string.loading_failed, "net::ERR_NAME_NOT_RESOLVED"), ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { "network_error" in it.msg && "loading_error: net::ERR_NAME_NOT_RESOLVED" in it.msg })
    }

    /**
     * Creates a popup WebView through the chrome client's onCreateWindow, then asks the popup's
     * client to load the URL, as a target-blank link would.
     */
    private fun blankTargetLink(a: MainActivity, url: String) {
        val transport = a.webView().WebViewTransport()
        shadowOf(a.webView()).webChromeClient.onCreateWindow(a.webView(), false, true, Handler(Looper.getMainLooper()).obtainMessage(0, transport))
        val popup = transport.webView
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The popup's client must take over the load, returning true, instead of letting the popup
        // load it.
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request))
        // Runs queued main-looper work so the outgoing intent is started.
        TestSupport.idle()
    }

    @Test fun aTargetBlankLinkOpensOutsideTheApp() {
        val a = TestSupport.launchMain().get()
        blankTargetLink(a, "https://elsewhere.example/page")
        val intent = a.started()
        assertEquals(Intent.ACTION_VIEW, intent?.action)
        // The link leaves the app as an ACTION_VIEW intent for its own URL.
        assertEquals("https://elsewhere.example/page", intent?.data.toString())
    }

    @Test fun aTargetBlankLinkNothingCanOpenToastsTheFallback() {
        val a = TestSupport.launchMain().get()
        shadowOf(app).checkActivities(true)
        blankTargetLink(a, "https://elsewhere.example/page")
        // When nothing can open the link, the fallback toast is shown instead of a crash.
        assertEquals(a.getString(R.string.unable_to_open_link), ShadowToast.getTextOfLatestToast())
    }

    @Test fun systemBarInsetsPadTheMainView() {
        val a = TestSupport.launchMain().get()
        val main = a.findViewById<View>(R.id.main)
        ViewCompat.dispatchApplyWindowInsets(
            main,
            WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build(),
        )
        // Distinct values 1, 2, 3 and 4 show that each inset goes to its matching padding: left,
        // top, right, bottom.
        assertEquals(listOf(1, 2, 3, 4), listOf(main.paddingLeft, main.paddingTop, main.paddingRight, main.paddingBottom))
    }
}
