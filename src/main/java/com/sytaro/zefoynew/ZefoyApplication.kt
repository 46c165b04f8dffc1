package com.sytaro.zefoynew

import android.app.Application
import android.util.Log
import com.sytaro.zefoynew.ads.AppOpenAdManager
import com.sytaro.zefoynew.billing.SubscriptionManager
import com.sytaro.zefoynew.firebase.FirebaseManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import firebase.executors.g_2

/**
 * Application class: initializes Firebase and queues the remaining setup on a background thread.
 */
class ZefoyApplication : Application() {
    
    /**
     * These fields are assigned on the background thread, so other threads may see null until
     * AppInitRunnable has run.
     */
    private var appOpenAdManager: AppOpenAdManager? = null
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
            g_2.f(this)
            val firebaseManager = FirebaseManager.getInstance(this)
            firebaseManager.logEvent("app_initialized", mapOf(
                SOURCE_KEY to "application_class",
                "timestamp" to System.currentTimeMillis()
            ))
            Log.d("ZefoyApplication", "Firebase initialized successfully")
        } catch (e: Exception) {
            Log.e("ZefoyApplication", "Failed to initialize Firebase", e)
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
         * Each step has its own try, so a failure creating the ad manager does not skip the
         * subscription manager. The executor has a single thread, so queued tasks run in order.
         */
        override fun run() {
            // Initialize AppOpenAdManager in background
            try {
                appOpenAdManager = AppOpenAdManager(this@ZefoyApplication)
                Log.d("ZefoyApplication", "AppOpenAdManager initialized in background")
            } catch (e: Exception) {
                Log.e("ZefoyApplication", "Failed to initialize AppOpenAdManager in background", e)
            }
            
            // Initialize Subscription Manager in background
            try {
                subscriptionManager = SubscriptionManager.getInstance(this@ZefoyApplication)
                Log.d("ZefoyApplication", "Subscription Manager initialized in background")
            } catch (e: Exception) {
                Log.e("ZefoyApplication", "Failed to initialize Subscription Manager in background", e)
            }
        }
    }
}
