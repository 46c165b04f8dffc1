package com.sytaro.zefoynew

import android.app.Application
import android.util.Log
import com.google.firebase.FirebaseApp
import com.sytaro.zefoynew.ads.AppOpenAdManager
import com.sytaro.zefoynew.ads.GoogleMobileAdsConsentManager
import com.sytaro.zefoynew.billing.SubscriptionManager
import com.sytaro.zefoynew.firebase.FirebaseManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Application class: initializes Firebase and queues the remaining setup on a background thread.
 */
class ZefoyApplication : Application() {
    
    /**
     * appOpenAdManager is assigned on the main thread in onCreate; subscriptionManager on the
     * background thread, so other threads may see null until AppInitRunnable has run.
     */
    var appOpenAdManager: AppOpenAdManager? = null
        private set
    private var subscriptionManager: SubscriptionManager? = null
    
    // Single-thread executor for non-critical initialization
    private val backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    companion object { private const val SOURCE_KEY = "source" }
    override fun onCreate() {
        super.onCreate()
        
        // Initialize Firebase
        try {
            // This block runs on the main thread. If it fails, the error is logged,
            // app_initialized is not sent, and startup continues.
            FirebaseApp.initializeApp(this)
            val firebaseManager = FirebaseManager.getInstance(this)
            firebaseManager.logEvent("app_initialized", mapOf(
                SOURCE_KEY to "application_class",
                "timestamp" to System.currentTimeMillis()
            ))
            Log.d("ZefoyApplication", "Firebase initialized successfully")
        } catch (e: Exception) {
            Log.e("ZefoyApplication", "Failed to initialize Firebase", e)
        }
        
        // Initialize AppOpenAdManager on the main thread: its init observes the process lifecycle
        try {
            appOpenAdManager = AppOpenAdManager(this, GoogleMobileAdsConsentManager.getInstance(this))
            Log.d("ZefoyApplication", "AppOpenAdManager initialized")
        } catch (e: Exception) {
            Log.e("ZefoyApplication", "Failed to initialize AppOpenAdManager", e)
        }

        // Queue the remaining initialization on the background thread
        backgroundExecutor.execute(AppInitRunnable())
        
        Log.d("ZefoyApplication", "ZefoyApplication onCreate completed - background tasks queued")
    }
    
    /**
     * Runnable encapsulating the non-critical setup tasks, run on the background executor.
     */
    private inner class AppInitRunnable : Runnable {
        /**
         * The executor has a single thread, so queued tasks run in order.
         */
        override fun run() {
            // Initialize Subscription Manager in background
            try {
                subscriptionManager = SubscriptionManager(this@ZefoyApplication)
                Log.d("ZefoyApplication", "Subscription Manager initialized in background")
            } catch (e: Exception) {
                Log.e("ZefoyApplication", "Failed to initialize Subscription Manager in background", e)
            }
        }
    }
}
