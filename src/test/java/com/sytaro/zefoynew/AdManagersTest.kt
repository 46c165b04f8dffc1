/*
 * Exercises the ad managers' guards. Without consent nothing loads, and a second load while one
 * runs is dropped. A load when an ad is ready reports success at once, and a stuck load times out
 * and reports only to its own caller. The initializer starts once and calls each listener once.
 * Results are read from callback lists, from private fields got by reflection, and from the
 * MobileAds log tag, whose load lines count real load requests.
 */
package com.sytaro.zefoynew

import android.app.Activity
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.sytaro.zefoynew.ads.AdSdkInitializer
import com.sytaro.zefoynew.ads.GoogleMobileAdsConsentManager
import com.sytaro.zefoynew.ads.InterstitialAdManager
import com.sytaro.zefoynew.ads.RewardedAdManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** The branches the ad managers check: consent, a load already running, an ad already loaded, a show running. */
@RunWith(RobolectricTestRunner::class)
class AdManagersTest {
    @Before fun setUp() = TestSupport.freshProcess()

    private val app get() = RuntimeEnvironment.getApplication()
    private val consent get() = GoogleMobileAdsConsentManager.getInstance(app)

    @Test fun withoutConsentNoManagerLoads() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val errors = mutableListOf<String>()
        RewardedAdManager(activity, consent).loadAd(null) { errors += it }
        InterstitialAdManager(activity, consent).loadAd(null) { errors += it }
        (app as ZefoyApplication).appOpenAdManager!!.loadAd()
        TestSupport.idle(100)
        // The rewarded and interstitial managers report the same consent error. The app-open
        // manager has no error callback, so only the log check below covers it.
        assertEquals(listOf("Consent not obtained", "Consent not obtained"), errors)
        // No log line containing " load for " means no manager sent a load request.
        assertTrue(ShadowLog.getLogsForTag("MobileAds").none { it.msg.contains(" load for ") })
    }

    @Test fun rewardedLoadRunsOnceReportsALoadedAdAtOnceAndTimesOutOnlyItsOwnLoad() {
        val activity = TestSupport.launchMain().get()
        val manager = RewardedAdManager(activity, consent)
        val calls = mutableListOf<String>()
        manager.loadAd({ calls += "first" }, { calls += "first: $it" })
        // This call arrives while the first load is still running and gets neither callback.
        manager.loadAd({ calls += "second" }, { calls += "second: $it" })
        TestSupport.idle(100)
        // A rewarded ad is already loaded, so this call succeeds at once without a new request,
        // which is why the log counts only one load.
        manager.loadAd({ calls += "third" })
        assertEquals(listOf("first", "third"), calls)
        assertEquals(1, ShadowLog.getLogsForTag("MobileAds").count { it.msg.startsWith("Rewarded ad load for") })
        manager.showAd(activity, { _, _ -> }, {})
        TestSupport.idle(100) // dismissed: the ad is used up
        // From here loads never finish, so the fourth load can end only by its timeout.
        MobileAds.holdAdLoadsForTest = true
        manager.loadAd({ calls += "fourth" }, { calls += "fourth: $it" })
        // Advancing the clock past the load timeout fires it. Only the fourth call's error
        // callback receives it, and the earlier callbacks are not called again.
        TestSupport.idle(31000, 1000)
        assertEquals(listOf("first", "third", "fourth: Ad load timeout"), calls)
    }

    @Test fun interstitialIsShownOncePerUrlUntilDismissedAndTimesOutOnlyItsOwnLoad() {
        val manager = InterstitialAdManager(TestSupport.launchMain().get(), consent)
        val calls = mutableListOf<String>()
        manager.loadAd(null) { calls += "first: $it" }
        TestSupport.idle(100)
        manager.showAdIfLoaded("a", { calls += "shown a" }, { calls += "not ready a" })
        // While the ad for "a" is still up, the call for "b" gets neither the shown nor the
        // not-ready callback.
        manager.showAdIfLoaded("b", { calls += "shown b" }, { calls += "not ready b" })
        assertEquals(listOf("shown a"), calls)
        TestSupport.idle(100) // dismissed: the next URL needs a new ad
        // After dismissal no ad remains, so "c" gets the not-ready callback.
        manager.showAdIfLoaded("c", { calls += "shown c" }, { calls += "not ready c" })
        assertEquals(listOf("shown a", "not ready c"), calls)
        MobileAds.holdAdLoadsForTest = true
        manager.loadAd(null) { calls += "second: $it" }
        // The held second load times out, and only its own error callback hears about it.
        TestSupport.idle(31000, 1000)
        assertEquals(listOf("shown a", "not ready c", "second: Ad load timeout"), calls)
    }

    @Test fun appOpenAdIsNotReloadedWhileFreshAndNeverShownTwiceAtOnce() {
        val activity = TestSupport.launchMain().get()
        val manager = (app as ZefoyApplication).appOpenAdManager!!
        // An app-open ad is already present here, read by reflection.
        val ad = field(manager, "appOpenAd") as AppOpenAd
        manager.loadAd()
        TestSupport.idle(100)
        // loadAd kept the same ad object, so a fresh ad is not replaced by a reload.
        assertSame(ad, field(manager, "appOpenAd"))
        // Forcing isShowingAd to true takes the branch for a show already in progress.
        manager.javaClass.getDeclaredField("isShowingAd").apply { isAccessible = true }.set(manager, true)
        var completed = false
        manager.showAdIfAvailable(activity) { completed = true }
        // The completion callback still runs, but the ad gets no full-screen callback, which shows
        // it was not shown a second time.
        assertTrue(completed)
        assertNull(ad.fullScreenContentCallback)
    }

    @Test fun initializerStartsOnceAndCallsEachListenerOnce() {
        val calls = mutableListOf<String>()
        // A listener registered before initialization is held and called once initialization ends.
        AdSdkInitializer.onInitialized { calls += "before" }
        AdSdkInitializer.initialize(app)
        // The repeated initialize call starts nothing new; the log check at the end counts one
        // initialization.
        AdSdkInitializer.initialize(app)
        assertTrue(TestSupport.idleUntil { calls.isNotEmpty() })
        AdSdkInitializer.onInitialized { calls += "after" }
        // A listener added after initialization is also called, and this third initialize call
        // does not call either listener again.
        AdSdkInitializer.initialize(app)
        TestSupport.idle(300)
        assertEquals(listOf("before", "after"), calls)
        assertEquals(1, ShadowLog.getLogsForTag("MobileAds").count { it.msg.startsWith("Mobile Ads initialized") })
    }

    /**
     * Reads a private field by name; getDeclaredField looks only at the object's own class, not
     * its superclasses.
     */
    private fun field(target: Any, name: String): Any? =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)
}
