/*
 * Loads and shows a Google app open ad whenever the process returns to the foreground, caching at
 * most one ad that expires four hours after loading. It registers for activity callbacks to track
 * currentActivity and for process lifecycle events. onStart takes the tracked activity, arms a
 * five-second timeout on the main looper and calls showAdIfAvailable. loadAd only sends a request
 * when consent allows ads and no ad is loading or cached, and each dismissal or show failure
 * clears the ad and starts the next load.
 */
package com.sytaro.zefoynew.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import core.ActionRunnable
import java.util.Date
import kotlin.jvm.internal.Ref

class AppOpenAdManager(
    private val application: Application,
    private val consentManager: GoogleMobileAdsConsentManager
) : Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {

    companion object {
        private const val TAG = "AppOpenAdManager"
        private const val AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        private const val AD_TIMEOUT_MS = 4 * 60 * 60 * 1000L // 4 hours in milliseconds
        private const val SHOW_AD_TIMEOUT_MS = 5000L // 5 seconds timeout for showing ad

        @JvmStatic
        fun onShowAdTimeout(isTimedOut: Ref.BooleanRef) {
            // The shared flag makes the timeout and the completion path exclusive: whichever runs
            // first sets it, and the other then does nothing.
            if (!isTimedOut.element) {
                Log.w(TAG, "App open ad timed out after ${SHOW_AD_TIMEOUT_MS}ms - preventing ANR")
                isTimedOut.element = true
            }
        }

        @JvmStatic
        fun completeShowAttempt(isTimedOut: Ref.BooleanRef, timeoutHandler: Handler, timeoutRunnable: Runnable) {
            // Ad show complete or not available
            if (!isTimedOut.element) {
                // Setting the flag and removing the pending runnable stops the timeout from firing
                // after the ad flow has already ended.
                isTimedOut.element = true
                timeoutHandler.removeCallbacks(timeoutRunnable)
                Log.d(TAG, "App open ad show complete or not available")
            }
        }
    }

    /**
     * Null when nothing is loaded, after a show ends or fails, or once isAdAvailable finds it
     * expired.
     */
    private var appOpenAd: AppOpenAd? = null
    private var isLoadingAd = false
    private var isShowingAd = false
    private var loadTime: Long = 0
    /**
     * The last started or resumed activity, which onStart uses as the host for the ad.
     */
    private var currentActivity: Activity? = null

    init {
        application.registerActivityLifecycleCallbacks(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * Also drops an expired ad, so loadAd is not blocked by it. Example: an ad loaded 4 h 1 min
     * ago is 14,460,000 ms old, which is not below 14,400,000, so it is cleared and false is
     * returned.
     */
    private fun isAdAvailable(): Boolean {
        val adAvailable = appOpenAd != null && wasLoadTimeLessThanNHoursAgo()
        if (!adAvailable && appOpenAd != null) {
            // Ad expired, clear it
            Log.d(TAG, "App open ad expired, clearing cached ad")
            appOpenAd = null
        }
        return adAvailable
    }

    private fun wasLoadTimeLessThanNHoursAgo(): Boolean {
        val dateDifference = Date().time - this.loadTime
        return dateDifference < AD_TIMEOUT_MS
    }

    fun loadAd() {
        // Only load if we can actually request ads (respects UMP status)
        if (!consentManager.canRequestAds) {
            Log.d(TAG, "Cannot load app open ad - consent not obtained")
            return
        }

        // isAdAvailable is evaluated only when no load is running, and it may clear a stale ad so
        // the request below replaces it.
        if (isLoadingAd || isAdAvailable()) {
            Log.d(TAG, "App open ad already loading or available")
            return
        }

        // Set before the asynchronous load so that repeated calls return early; both load
        // callbacks clear it.
        isLoadingAd = true
        val request = AdRequest.Builder().build()

        Log.d(TAG, "Loading app open ad...")
        AppOpenAd.load(
            application,
            AD_UNIT_ID,
            request,
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    Log.d(TAG, "App open ad loaded successfully")
                    appOpenAd = ad
                    isLoadingAd = false
                    // Starts the four-hour window checked by wasLoadTimeLessThanNHoursAgo.
                    loadTime = Date().time
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.e(TAG, "App open ad failed to load: ${loadAdError.message}")
                    isLoadingAd = false
                }
            }
        )
    }

    fun showAdIfAvailable(
        activity: Activity,
        onShowAdComplete: () -> Unit
    ) {
        // Don't show if already showing an ad
        if (isShowingAd) {
            Log.d(TAG, "App open ad is already showing")
            // Each early exit still calls onShowAdComplete, so the caller gets a completion signal
            // for this attempt.
            onShowAdComplete()
            return
        }

        // If no ad is available, skip and load one for next time
        if (!isAdAvailable()) {
            Log.d(TAG, "App open ad is not ready yet")
            // Completion is reported first, then an asynchronous request is started for the next
            // foreground.
            onShowAdComplete()
            loadAd()
            return
        }

        Log.d(TAG, "Showing app open ad")
        appOpenAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                Log.d(TAG, "App open ad dismissed")
                // Clearing the ad before loadAd lets the availability check pass, so a fresh ad is
                // requested.
                appOpenAd = null
                isShowingAd = false
                onShowAdComplete()
                // Load the next ad
                loadAd()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.e(TAG, "App open ad failed to show: ${adError.message}")
                appOpenAd = null
                isShowingAd = false
                onShowAdComplete()
                // Try to load a new ad
                loadAd()
            }

            override fun onAdShowedFullScreenContent() {
                Log.d(TAG, "App open ad showed full screen content")
                // While this is true, onActivityStarted leaves currentActivity unchanged.
                isShowingAd = true
            }

            override fun onAdImpression() {
                Log.d(TAG, "App open ad recorded impression")
            }

            override fun onAdClicked() {
                Log.d(TAG, "App open ad clicked")
            }
        }

        appOpenAd?.show(activity)
    }

    // Activity lifecycle callbacks
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Nothing to do
    }

    override fun onActivityStarted(activity: Activity) {
        // Track the current activity unless an ad is showing
        if (!isShowingAd) {
            currentActivity = activity
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // Unlike onActivityStarted, this always updates the tracked activity, even while an ad is
        // showing.
        currentActivity = activity
    }

    override fun onActivityStopped(activity: Activity) {
        // Nothing to do
    }

    override fun onActivityPaused(activity: Activity) {
        // Nothing to do
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // Nothing to do
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Only the tracked activity clears the reference, so destroying some other activity keeps
        // the current one.
        if (currentActivity == activity) {
            currentActivity = null
        }
    }

    // Lifecycle observer callbacks
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)

        // Show open ad when app comes to foreground
        currentActivity?.let { activity ->
            // Only show if activity is not finishing or destroyed
            if (!activity.isFinishing && !activity.isDestroyed) {
                // A timeout avoids an ANR (App Not Responding)
                val timeoutHandler = Handler(Looper.getMainLooper())
                // Shared by the delayed timeout and the completion object, so only the first of
                // them acts.
                val isTimedOut = Ref.BooleanRef()

                val timeoutRunnable = ActionRunnable(isTimedOut, 20)
                // Fires after 5000 ms unless the completion path removes it first.
                timeoutHandler.postDelayed(timeoutRunnable, SHOW_AD_TIMEOUT_MS)

                try {
                    // The completion object is built from the same flag, handler and runnable as
                    // the timeout.
                    showAdIfAvailable(activity, ActionDispatcher(isTimedOut, timeoutHandler, timeoutRunnable, 0))
                } catch (e: Exception) {
                    Log.e(TAG, "Error showing app open ad", e)
                    // If showing throws, the timeout is cancelled here directly, in the same way
                    // as completeShowAttempt.
                    if (!isTimedOut.element) {
                        isTimedOut.element = true
                        timeoutHandler.removeCallbacks(timeoutRunnable)
                    }
                }
            } else {
                Log.d(TAG, "Activity not in valid state, skipping app open ad")
            }
        }
    }
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }
}
