/*
 * Reacts to banner ad events on the activity. A successful load shows the container and schedules
 * the next refresh, and a failure schedules a retry after 10 seconds. Load, failure, open and
 * click events are each sent through firebaseManager with a timestamp.
 */
package app.ui

import android.util.Log
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.sytaro.zefoynew.MainActivity
import com.sytaro.zefoynew.firebase.FirebaseManager
import logging.BillingLogger

class BannerAdListener(val activity: MainActivity): AdListener() {
    override fun onAdLoaded() {
        Log.d("MainActivity", "Banner ad loaded successfully")
        // In this class, only a successful load changes the container's visibility; a failure
        // leaves it as it was.
        activity.bannerAdContainer.visibility = View.VISIBLE

        // Schedule the next banner refresh
        activity.scheduleBannerRefresh()

        // Log ad loaded to Firebase
        activity.firebaseManager.logEvent("banner_ad_loaded", mapOf(
            Pair("ad_unit_id", "ca-app-pub-0000000000000000/0000000000"),
            Pair("timestamp", System.currentTimeMillis())))
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        // Failures go to BillingLogger, while the other callbacks write to Log.d.
        BillingLogger.logMessage("Banner ad failed to load: ", error.message, "MainActivity")

        // Reload after 10 seconds if failed
        activity.scheduleBannerRefresh(10_000L)

        // Log ad failure to Firebase
        activity.firebaseManager.logEvent(
            "banner_ad_failed",
            mapOf(
                Pair("error_code", error.code),
                Pair("error_message", error.message),
                Pair("timestamp", System.currentTimeMillis())))
    }

    override fun onAdOpened() {
        Log.d("MainActivity", "Banner ad opened")

        activity.firebaseManager.logEvent(
            "banner_ad_opened",
            mapOf(Pair("timestamp", System.currentTimeMillis())))
    }

    override fun onAdClicked() {
        Log.d("MainActivity", "Banner ad clicked")

        // Log ad click to Firebase
        activity.firebaseManager.logEvent("banner_ad_clicked", mapOf(
            Pair("timestamp", System.currentTimeMillis())))
    }

    /**
     * Close events are logged locally but are not sent to Firebase.
     */
    override fun onAdClosed() {
        Log.d("MainActivity", "Banner ad closed")
    }
}
