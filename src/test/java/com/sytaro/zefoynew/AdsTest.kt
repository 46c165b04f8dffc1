/*
 * Outcomes are read from FirebaseAnalytics log lines that events() filters by name, from the
 * MobileAds and AdSdkInitializer logs, from dialogs and toasts through Robolectric's shadows, and
 * from private fields got by reflection. Flags on MobileAds make loads fail, make loads hang until
 * their timeout, or make shows fail. Timers are checked by idling to just before and just after
 * each delay.
 */
package com.sytaro.zefoynew

import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.ump.UserMessagingPlatform
import com.sytaro.zefoynew.ads.AdSdkInitializer
import com.sytaro.zefoynew.ads.InterstitialAdManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.atomic.AtomicBoolean

/** The ad flows from the app's start: consent and init, banner, app-open ad, rewarded gate, interstitial. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * These are the URLs the activity treats specially: the tools page asks for a rewarded ad, and
     * the thanks page shows an interstitial.
     */
    private val tools = "https://booster.example/tools/like"
    private val thanks = "https://booster.example/thanks"

    @Before fun setUp() = TestSupport.freshProcess()

    @Test fun consentThenInitLogsAdaptersOnceAndStartsBannerAndAppOpenLoads() {
        val activity = TestSupport.launchMain().get()
        // Half a second lets consent, initialization and the first ad loads finish.
        TestSupport.idle(500)
        val initialized = events("mobile_ads_initialized")
        assertEquals(1, initialized.size)
        // The init event reports adapter counts; here one adapter out of one is ready.
        assertTrue(initialized[0].contains("ready_adapters=1") && initialized[0].contains("total_adapters=1"))
        assertTrue(ShadowLog.getLogsForTag("AdSdkInitializer").any { it.msg == "AppLovin SDK initialized" })
        assertEquals(View.VISIBLE, activity.bannerAdContainer.visibility)
        assertNotNull(field(appOpenManager(), "appOpenAd"))
    }

    @Test fun consentStoredEarlierStillInitializesOnce() {
        val consent = UserMessagingPlatform.getConsentInformation(RuntimeEnvironment.getApplication())
        // Marking the consent info as already updated before launch leaves init and ad loading to
        // start once each, as the event counts show.
        setField(consent, "updated", true)
        TestSupport.launchMain()
        assertEquals(1, events("mobile_ads_initialized").size)
        assertEquals(1, events("ads_loading_started").size)
    }

    @Test fun initThatNeverReportsFallsBackAfter10Seconds() {
        // Mobile Ads has a status, but the initializer is stuck and never calls its listeners.
        setField(MobileAds, "status", InitializationStatus(mapOf("a" to AdapterStatus(AdapterStatus.State.NOT_READY, 0))))
        (field(AdSdkInitializer, "isInitializing") as AtomicBoolean).set(true)
        val activity = TestSupport.launchMain().get()
        // Up to 9 seconds ads have not started loading. By 10.5 seconds the fallback has logged
        // the init event from the status MobileAds holds, with 0 ready adapters, and the banner
        // shows.
        TestSupport.idle(9000, 1000)
        assertEquals(0, events("ads_loading_started").size)
        TestSupport.idle(1500)
        assertTrue(events("mobile_ads_initialized").single().contains("ready_adapters=0"))
        assertEquals(View.VISIBLE, activity.bannerAdContainer.visibility)
    }

    @Test fun bannerIsRefreshedEvery60Seconds() {
        TestSupport.launchMain()
        // At 59 seconds no refresh has happened. At 61 one has, and it is the second banner load
        // after the one at launch.
        TestSupport.idle(59000, 1000)
        assertEquals(0, events("banner_ad_refreshed").size)
        TestSupport.idle(2000)
        assertEquals(1, events("banner_ad_refreshed").size)
        assertEquals(2, events("banner_ad_loaded").size)
    }

    @Test fun bannerThatFailsIsRetriedAfter10Seconds() {
        MobileAds.failAdLoadsForTest = true
        val activity = TestSupport.launchMain().get()
        assertEquals(1, events("banner_ad_failed").size)
        assertEquals(View.GONE, activity.bannerAdContainer.visibility)
        MobileAds.failAdLoadsForTest = false
        // Loads succeed again, but the container stays hidden until the retry, which falls between
        // 9 and 10.5 seconds.
        TestSupport.idle(9000, 1000)
        assertEquals(View.GONE, activity.bannerAdContainer.visibility)
        TestSupport.idle(1500)
        assertEquals(View.VISIBLE, activity.bannerAdContainer.visibility)
    }

    @Test fun appOpenAdIsShownWhenTheAppComesBackToTheForeground() {
        // Called before launch so the app-open manager sees the background and foreground changes
        // of this test's application.
        attachProcessLifecycle()
        val controller = TestSupport.launchMain()
        val ad = field(appOpenManager(), "appOpenAd") as AppOpenAd
        assertNull(ad.fullScreenContentCallback) // not loaded yet when the app first came up
        // Going to the background and back is what triggers showing the ad.
        backgroundAndForeground(controller)
        assertNotNull(ad.fullScreenContentCallback)
        assertNotSame(ad, field(appOpenManager(), "appOpenAd")) // the next one is loaded
    }

    @Test fun appOpenAdOlderThan4HoursIsNotShown() {
        attachProcessLifecycle()
        val controller = TestSupport.launchMain()
        val ad = field(appOpenManager(), "appOpenAd") as AppOpenAd
        // 4 * 3600_000 ms is 4 hours, and another 60_000 ms is one minute, so the ad is just past
        // its 4-hour limit.
        setField(appOpenManager(), "loadTime", System.currentTimeMillis() - 4 * 3600_000L - 60_000L)
        backgroundAndForeground(controller)
        // The stale ad is not shown, and a new load replaces it.
        assertNull(ad.fullScreenContentCallback)
        assertNotSame(ad, field(appOpenManager(), "appOpenAd"))
    }

    @Test fun toolsPageAsksForAnAdAndTheRewardReloadsWithAdWatched() {
        val activity = TestSupport.launchMain().get()
        // Finishing the tools page opens the dialog that asks the user to watch an ad.
        val webView = finishPage(activity, tools)
        assertEquals(1, events("ad_dialog_shown").size)
        // Accepting loads and shows the rewarded ad, and earning the reward reloads the page with
        // ad_watched=true.
        button(AlertDialog.BUTTON_POSITIVE)
        TestSupport.idle(300)
        assertEquals("$tools?ad_watched=true", webView.url)
        // The loading dialog shown during the load has closed by then.
        assertFalse(loadingDialogs().single().isShowing)
        // The reloaded URL carries ad_watched=true, so finishing it opens no second dialog and the
        // count stays at 1.
        finishPage(activity, webView.url!!)
        assertEquals(1, events("ad_dialog_shown").size)
    }

    @Test fun cancellingTheAdDialogGoesBack() {
        val webView = finishPage(TestSupport.launchMain().get(), tools)
        button(AlertDialog.BUTTON_NEGATIVE)
        // Cancelling goes back one page and never starts a rewarded load.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertEquals(0, events("rewarded_ad_load_started").size)
    }

    @Test fun rewardedLoadErrorOffersCancelThatGoesBack() {
        MobileAds.failAdLoadsForTest = true
        val webView = finishPage(TestSupport.launchMain().get(), tools)
        button(AlertDialog.BUTTON_POSITIVE)
        TestSupport.idle(300)
        // The error dialog's message ends with the load error's text, which is "No fill." here.
        assertTrue(latestDialog().findViewById<TextView>(android.R.id.message)!!.text.endsWith("No fill."))
        // The error dialog's negative button goes back, like cancelling the first dialog.
        button(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test fun rewardedLoadTimeoutOffersRetryThatShowsTheAd() {
        MobileAds.holdAdLoadsForTest = true
        val webView = finishPage(TestSupport.launchMain().get(), tools)
        button(AlertDialog.BUTTON_POSITIVE)
        val loading = latestDialog()
        // With loads held, the loading dialog is still up at 29 seconds. By 30.5 seconds it has
        // closed and an error dialog with the timeout text replaces it.
        TestSupport.idle(29000, 1000)
        assertTrue(loading.isShowing)
        TestSupport.idle(1500)
        assertFalse(loading.isShowing)
        assertTrue(latestDialog().findViewById<TextView>(android.R.id.message)!!.text.endsWith("Ad load timeout"))
        MobileAds.holdAdLoadsForTest = false
        // Loads work again, so the retry button loads, shows and rewards the ad.
        button(AlertDialog.BUTTON_POSITIVE)
        TestSupport.idle(300)
        assertEquals("$tools?ad_watched=true", webView.url)
    }

    @Test fun rewardedShowErrorToastsAndGoesBack() {
        MobileAds.failAdShowsForTest = true
        val webView = finishPage(TestSupport.launchMain().get(), tools)
        button(AlertDialog.BUTTON_POSITIVE)
        TestSupport.idle(300)
        // A failed show produces a toast, goes back, and leaves the URL without ad_watched.
        assertEquals("The ad could not be shown.", ShadowToast.getTextOfLatestToast())
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertEquals(tools, webView.url)
    }

    @Test fun thanksPageLoadsTheInterstitialBehindALoadingDialogAndShowsIt() {
        val activity = TestSupport.launchMain().get()
        // changeUrl reports the thanks URL as a history update, which is what starts the
        // interstitial.
        changeUrl(activity, thanks)
        // No ad was loaded yet, so a loading dialog covers the load; it closes once the ad is
        // shown.
        assertTrue(loadingDialogs().single().isShowing)
        TestSupport.idle(300)
        assertFalse(loadingDialogs().single().isShowing)
        assertEquals(1, events("interstitial_ad_shown_after_load").size)
    }

    @Test fun thanksPageShowsAnInterstitialLoadedBefore() {
        val activity = TestSupport.launchMain().get()
        (field(activity, "interstitialAdManager") as InterstitialAdManager).loadAd()
        TestSupport.idle(100)
        changeUrl(activity, thanks)
        assertEquals(1, events("interstitial_ad_shown").size)
        assertEquals(0, events("interstitial_ad_load_started").size)
    }

    @Test fun interstitialLoadErrorAndTimeoutCloseTheLoadingDialog() {
        MobileAds.failAdLoadsForTest = true
        val activity = TestSupport.launchMain().get()
        changeUrl(activity, thanks)
        TestSupport.idle(300)
        // A failed load also closes the loading dialog.
        assertFalse(latestDialog().isShowing)
        MobileAds.failAdLoadsForTest = false
        MobileAds.holdAdLoadsForTest = true
        // A second thanks URL, ending in "?again", starts another load, which is held this time
        // until it times out.
        changeUrl(activity, "$thanks?again")
        TestSupport.idle(31000, 1000)
        assertFalse(latestDialog().isShowing)
        // The second failure event names the timeout error and includes the "again" text of its
        // URL.
        assertTrue(events("interstitial_ad_load_failed")[1].contains("error=Ad load timeout"))
        assertTrue(events("interstitial_ad_load_failed")[1].contains("again"))
    }

    @Test fun subscriberSeesNoAdAndNoAdContainer() {
        // A purchased zefoy_pro item makes this user a subscriber.
        BillingClient.purchasesForTest = listOf(Purchase(listOf("zefoy_pro"), Purchase.PurchaseState.PURCHASED, "token", true))
        val activity = TestSupport.launchMain().get()
        changeUrl(activity, thanks)
        finishPage(activity, tools)
        // Waiting past the banner retry delay shows that no later load starts either.
        TestSupport.idle(11000, 1000)
        assertEquals(View.GONE, activity.bannerAdContainer.visibility)
        assertEquals(0, activity.bannerAdContainer.childCount)
        // An empty MobileAds log means no ad request of any kind was made.
        assertTrue(ShadowLog.getLogsForTag("MobileAds").isEmpty())
        assertEquals(0, events("ad_dialog_shown").size)
    }

    /**
     * Events are logged as "logEvent: <name> ...". The trailing space stops one name from matching
     * a longer name that starts with it.
     */
    private fun events(name: String) =
        ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }.filter { it.startsWith("logEvent: $name ") }

    private fun appOpenManager() = (RuntimeEnvironment.getApplication() as ZefoyApplication).appOpenAdManager!!

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Clicks a button of the newest dialog, then runs pending main-looper work so the click
     * handler completes.
     */
    private fun button(which: Int) {
        latestDialog().getButton(which).performClick()
        TestSupport.idle()
    }

    /**
     * Loading dialogs are told apart from other dialogs by their message text.
     */
    private fun loadingDialogs() = ShadowDialog.getShownDialogs()
        .filter { it.findViewById<TextView>(android.R.id.message)?.text == "Loading ad…" }

    /**
     * Robolectric's WebView does not load pages itself, so this records the URL, allows going
     * back, and calls onPageFinished directly.
     */
    private fun finishPage(activity: MainActivity, url: String): WebView = activity.findViewById<WebView>(R.id.webview).also {
        it.loadUrl(url)
        shadowOf(it).setCanGoBack(true)
        shadowOf(it).webViewClient.onPageFinished(it, url)
        TestSupport.idle(100)
    }

    /**
     * Calls only doUpdateVisitedHistory, with no load, so only the URL-change handling runs.
     */
    private fun changeUrl(activity: MainActivity, url: String) {
        val webView = activity.findViewById<WebView>(R.id.webview)
        shadowOf(webView).webViewClient.doUpdateVisitedHistory(webView, url, false)
    }

    /**
     * Stopping the only activity and starting it again moves the process lifecycle to the
     * background and back to the foreground.
     */
    private fun backgroundAndForeground(controller: ActivityController<MainActivity>) {
        controller.pause().stop()
        TestSupport.idle(1000)
        controller.restart().start().resume()
        TestSupport.idle(300)
    }

    // The startup provider attaches ProcessLifecycleOwner to the first application of the JVM only:
    // attach it to this test's application, as a fresh process would.
    private fun attachProcessLifecycle() {
        // Resets the owner's counters and flags to a never-started state and its lifecycle to
        // CREATED. It then calls the Kotlin-internal attach method so the owner listens to this
        // application's activities.
        val owner = ProcessLifecycleOwner.get()
        listOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true)
            .forEach { (name, value) -> setField(owner, name, value) }
        (owner.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
        ProcessLifecycleOwner::class.java.getDeclaredMethod("attach\$lifecycle_process", Context::class.java)
            .apply { isAccessible = true }.invoke(owner, RuntimeEnvironment.getApplication())
    }

    private fun field(target: Any, name: String): Any? =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)

    /**
     * Writes a private field by reflection, to force states the public API cannot reach.
     */
    private fun setField(target: Any, name: String, value: Any?) =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
}
