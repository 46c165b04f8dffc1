/*
 * Starts the Google Mobile Ads SDK once per process, then brings up Meta Audience Network and
 * AppLovin, and hands the resulting status to registered listeners. initialize hands a task to a
 * single background thread, initializeMobileAds posts a task to the main looper, and
 * startInitializationOnMainThread calls MobileAds.initialize. That SDK's callback stores the
 * status, clears the in-progress flag, queues a networks task on the executor and posts the status
 * dispatch to the main thread. isInitializing, initializationStatus and listeners are shared
 * across these threads, and onInitialized either answers at once or queues until dispatch.
 */
package com.sytaro.zefoynew.ads

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.applovin.sdk.AppLovinSdk
import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus
import core.ActionRunnable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object AdSdkInitializer {
    private const val TAG = "AdSdkInitializer"

    /**
     * Set by initialize through compareAndSet, and cleared when MobileAds reports back or when
     * starting throws.
     */
    private val isInitializing = AtomicBoolean(false)
    /**
     * Copy-on-write so dispatch can iterate while onInitialized adds from another thread.
     */
    private val listeners = CopyOnWriteArrayList<(InitializationStatus) -> Unit>()
    /**
     * Becomes non-null once MobileAds has reported; initialize then does nothing and onInitialized
     * answers immediately.
     */
    private var initializationStatus: InitializationStatus? = null

    private val backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    fun initialize(application: Application) {
        // The null check skips work after completion, and the compareAndSet lets only one caller
        // through while a start is in flight.
        if (initializationStatus != null) return
        if (!isInitializing.compareAndSet(false, true)) return

        // Run initialization on background thread
        backgroundExecutor.execute(AdSdkInitTask(application, 2))
    }

    @JvmStatic
    fun initializeMobileAds(application: Application) {
        try {
            Log.d(TAG, "Starting Mobile Ads SDK initialization on background thread")
            Handler(Looper.getMainLooper()).post(AdSdkInitTask(application, 0))
        } catch (t: Throwable) {
            // Reset so a later initialize call can try again.
            isInitializing.set(false)
            Log.e(TAG, "Failed to start Mobile Ads initialization", t)
        }
    }

    @JvmStatic
    fun startInitializationOnMainThread(application: Application) {
        try {
            // The status is stored before the dispatch is posted, so a listener registered from
            // here on is called directly by onInitialized instead of being queued.
            MobileAds.initialize(application) { status ->
                initializationStatus = status
                isInitializing.set(false)
                logAdapterStatus(status)

                // Initialize other SDKs on background thread
                backgroundExecutor.execute(AdSdkInitTask(application, 1))

                // Dispatch to callbacks on main thread
                Handler(Looper.getMainLooper()).post(ActionRunnable(status, 19))
            }
        } catch (t: Throwable) {
            isInitializing.set(false)
            Log.e(TAG, "Mobile Ads initialization failed", t)
        }
    }

    @JvmStatic
    fun initializeNetworks(application: Application) {
        initializeMetaAudienceNetwork(application)
        initializeAppLovin(application)
    }

    private fun logAdapterStatus(status: InitializationStatus) {
        status.adapterStatusMap.forEach { (adapterClass, adapterStatus) ->
            Log.d(
                TAG,
                "Adapter $adapterClass -> state=${adapterStatus.initializationState} latency=${adapterStatus.latency}"
            )
        }
    }

    @JvmStatic
    fun dispatchInitializationStatus(status: InitializationStatus) {
        dispatch(status)
    }

    private fun dispatch(status: InitializationStatus) {
        listeners.forEach { listener ->
            try {
                listener(status)
            } catch (t: Throwable) {
                Log.e(TAG, "Mobile Ads listener threw", t)
            }
        }
        // Clearing after the loop also removes listeners that threw, and stops a later dispatch
        // from calling them again.
        listeners.clear()
    }

    fun onInitialized(listener: (InitializationStatus) -> Unit) {
        // A known status runs the listener right away on the caller's thread; otherwise it waits
        // for dispatch.
        initializationStatus?.let { status ->
            listener(status)
        } ?: listeners.add(listener)
    }

    private fun initializeAppLovin(application: Application) {
        try {
            // AppLovin is reached through reflection, and any failure in this block only logs a
            // warning.
            val sdkClass = AppLovinSdk::class.java

            val sdkInstance = sdkClass.getMethod("getInstance", Context::class.java)
                .invoke(null, application)

            try {
                sdkClass
                    .getMethod("setMediationProvider", String::class.java)
                    .invoke(sdkInstance, "admob")
            } catch (e: NoSuchMethodException) {
                // Older SDKs have no setter; set the field directly
                runCatching {
                    sdkClass.getDeclaredField("mediationProvider").apply {
                        isAccessible = true
                    }.set(sdkInstance, "admob")
                }
            }

            // Prefers the no-argument initializeSdk and falls back to the overload taking a
            // SdkInitializationListener, passing null. If neither exists, getMethod throws and the
            // outer catch logs it.
            runCatching { sdkClass.getMethod("initializeSdk") }
                .getOrElse { sdkClass.getMethod("initializeSdk", AppLovinSdk.SdkInitializationListener::class.java) }
                .apply {
                    if (parameterTypes.isEmpty()) {
                        invoke(sdkInstance)
                    } else {
                        invoke(sdkInstance, null)
                    }
                }

            Log.d(TAG, "AppLovin SDK initialized")
        } catch (t: Throwable) {
            Log.w(TAG, "AppLovin initialization skipped: ${t.message}")
        }
    }

    private fun initializeMetaAudienceNetwork(application: Application) {
        try {
            // A throw here is only logged, so initializeNetworks still goes on to AppLovin.
            AudienceNetworkAds.initialize(application)
            Log.d(TAG, "Meta Audience Network initialized")
        } catch (t: Throwable) {
            Log.w(TAG, "Meta Audience Network initialization skipped: ${t.message}")
        }
    }
}
