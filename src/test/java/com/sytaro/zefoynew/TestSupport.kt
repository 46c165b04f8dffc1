/*
 * Gives the tests shared setup and timing helpers. freshProcess resets process-wide singletons,
 * listeners and test switches by reflection and registers the androidx startup provider again;
 * tests call it before building any activity. remoteConfig points the config fetch at a JSON file.
 * idle, idleUntil and launchMain step the main looper's app clock in chunks, with short real
 * sleeps so work on other threads can post back between steps.
 */
package com.sytaro.zefoynew

import android.content.Intent
import android.os.Looper
import androidx.startup.InitializationProvider
import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.MobileAds
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.remoteConfig
import com.sytaro.zefoynew.ads.AdSdkInitializer
import com.sytaro.zefoynew.ads.GoogleMobileAdsConsentManager
import com.sytaro.zefoynew.auth.AuthStateManager
import com.sytaro.zefoynew.firebase.FirebaseManager
import com.sytaro.zefoynew.notifications.OneSignalManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/**
 * What every test needs: the startup provider the manifest declares, and a process that starts clean.
 * Robolectric keeps one JVM for all tests, so the app's process-wide singletons and the stand-ins'
 * state are put back to a fresh start before each test.
 */
object TestSupport {
    fun freshProcess() {
        // Clears the properties tests set for the remote config URL, App Check failure and
        // required privacy options.
        System.clearProperty("firebase.remoteconfig.url")
        System.clearProperty("firebase.appcheck.fail")
        System.clearProperty("ump.privacyOptionsRequired")
        // Static instance fields are nulled with a null target, so no instance is carried over
        // from an earlier test.
        setField(FirebaseManager::class.java, null, "INSTANCE", null)
        setField(GoogleMobileAdsConsentManager::class.java, null, "instance", null)
        setField(OneSignalManager::class.java, null, "instance", null)
        // AuthStateManager's fields live on its object instance: it goes back to authenticated,
        // with no error and, just after, no listeners.
        setField(AuthStateManager::class.java, AuthStateManager, "isAuthenticated", true)
        setField(AuthStateManager::class.java, AuthStateManager, "lastAuthError", null)
        (getField(AuthStateManager::class.java, AuthStateManager, "listeners") as MutableCollection<*>).clear()
        (getField(AdSdkInitializer::class.java, AdSdkInitializer, "isInitializing") as java.util.concurrent.atomic.AtomicBoolean).set(false)
        (getField(AdSdkInitializer::class.java, AdSdkInitializer, "listeners") as MutableCollection<*>).clear()
        // The ad SDK initializer returns to not initializing, with no listeners and no status.
        setField(AdSdkInitializer::class.java, AdSdkInitializer, "initializationStatus", null)
        // Activated remote config values are emptied, so keys from an earlier test do not leak.
        setField(FirebaseRemoteConfig::class.java, Firebase.remoteConfig, "activated", emptyMap<String, String>())
        setField(MobileAds::class.java, MobileAds, "status", null)
        MobileAds.failAdLoadsForTest = false
        MobileAds.holdAdLoadsForTest = false
        MobileAds.failAdShowsForTest = false
        // The consent information for the application has its updated flag reset.
        val consent = UserMessagingPlatform.getConsentInformation(RuntimeEnvironment.getApplication())
        setField(consent.javaClass, consent, "updated", false)
        UserMessagingPlatform.privacyOptionsRequiredForTest = false
        FirebaseAppCheck.failTokensForTest = false
        // Billing returns no purchases or product details, and a billing flow answers
        // USER_CANCELED until a test changes it.
        BillingClient.purchasesForTest = emptyList()
        BillingClient.productDetailsForTest = emptyList()
        BillingClient.billingFlowResponseCodeForTest = BillingClient.BillingResponseCode.USER_CANCELED
        AppUpdateManager.updateInfoForTest = null
        AppUpdateManager.updateCheckErrorForTest = null
        // Registers InitializationProvider under the app's startup authority, which runs the
        // androidx.startup initializers again on the reset state.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.sytaro.zefoynew.androidx-startup")
    }

    /** Writes [json] to a file and points the Remote Config stand-in at it. */
    fun remoteConfig(json: String) {
        // The temp file is removed when the JVM exits; the property holds its file URI.
        val file = File.createTempFile("remote-config", ".json").apply { writeText(json); deleteOnExit() }
        System.setProperty("firebase.remoteconfig.url", file.toURI().toString())
    }

    /** Lets [millis] of app time pass on the main looper, giving background threads real time to answer. */
    fun idle(millis: Long = 0, step: Long = 100) {
        // At least one pass always runs, so idle(0) still handles work that is already due. For
        // example, idle(250) steps 100, 100, then 50 ms, sleeping 10 ms before each step.
        var left = millis
        do {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(step, left)))
            left -= step
        } while (left > 0)
    }

    /** Waits (in real and app time) until [condition] holds, for up to [millis] of app time. */
    fun idleUntil(millis: Long = 5000, condition: () -> Boolean): Boolean {
        var left = millis
        // Each round is idle(50), one 50 ms step, so the default 5000 allows up to 100 rounds. The
        // condition is checked once more for the result.
        while (!condition() && left > 0) { idle(50); left -= 50 }
        return condition()
    }

    fun launchMain(intent: Intent? = null): ActivityController<MainActivity> {
        val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        controller.setup()
        // 500 ms of app time after setup let startup work post back before the test uses the
        // screen.
        idle(500)
        return controller
    }

    /**
     * Makes a private field readable and writable; static fields are used with a null target.
     */
    private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
    private fun getField(type: Class<*>, target: Any?, name: String): Any? = field(type, name).get(target)
    private fun setField(type: Class<*>, target: Any?, name: String, value: Any?) = field(type, name).set(target, value)
}
