/*
 * Loads and shows at most one interstitial ad at a time for an activity, and only when the consent
 * manager allows ad requests. loadAd starts a load only when no ad is held and none is in flight.
 * It arms a 30-second watchdog on the main looper, which whichever load callback arrives first
 * clears. showAdIfLoaded then shows the held ad once, until the shown flag is reset. The ad
 * reference and the loading and shown flags are shared by these paths and by the full-screen
 * callbacks, which drop the ad after it is dismissed or fails to show so that the next loadAd
 * fetches a fresh one.
 */
package com.sytaro.zefoynew.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class InterstitialAdManager(
    private val activity: Activity,
    private val consentManager: GoogleMobileAdsConsentManager
) {
    companion object {
        private const val TAG = "InterstitialAdManager"
        // Replace with your actual ad unit ID
        private const val AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID"
        // Maximum time to wait for an ad load response.
        private const val LOAD_TIMEOUT_MS = 30_000L
    }

    /**
     * Holds the ad from a successful load until it is dismissed or fails to show. isAdLoaded and
     * the early return in loadAd both test it.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Set when showAdIfLoaded shows the ad, and cleared by resetAdShownFlag, by the full-screen
     * callbacks and by destroy.
     */
    private var hasShownAdForCurrentUrl = false
    /**
     * Prevents overlapping loads: a loadAd call made during a load returns without calling either
     * of its callbacks.
     */
    private var isLoadingAd = false
    private var loadTimeoutRunnable: Runnable? = null
    // One handler posts and removes the watchdog: removeCallbacks only reaches its own posts.
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun buildAdRequest(): AdRequest {
        return AdRequest.Builder().build()
    }

    private fun setupAdCallbacks() {
        // Attached after each successful load, so every newly held ad gets these handlers.
        interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                Log.d(TAG, "Interstitial ad dismissed")
                // Dropping the ad makes isAdLoaded false, so the next loadAd requests a new one.
                // The shown flag is cleared as well.
                interstitialAd = null
                hasShownAdForCurrentUrl = false
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.e(TAG, "Failed to show interstitial ad: ${adError.message}")
                interstitialAd = null
                hasShownAdForCurrentUrl = false
            }

            override fun onAdShowedFullScreenContent() {
                Log.d(TAG, "Interstitial ad showed full screen content")
            }
        }
    }

    fun isAdLoaded(): Boolean {
        return interstitialAd != null
    }

    /**
     * Load a new interstitial ad on-demand
     */
    fun loadAd(onAdLoaded: (() -> Unit)? = null, onAdFailedToLoad: ((String) -> Unit)? = null) {
        // Check if consent has been obtained
        if (!consentManager.canRequestAds) {
            Log.w(TAG, "Cannot request Interstitial ad. Consent not obtained.")
            onAdFailedToLoad?.invoke("Consent not obtained")
            return
        }

        // If already loading, return
        if (isLoadingAd) {
            Log.d(TAG, "Interstitial ad is already loading")
            return
        }

        // If ad is already loaded, return
        if (interstitialAd != null) {
            Log.d(TAG, "Interstitial ad is already loaded")
            onAdLoaded?.invoke()
            return
        }

        isLoadingAd = true
        Log.d(TAG, "Loading interstitial ad on-demand with unit ID: $AD_UNIT_ID")
        // Schedule a watchdog in case the SDK's callback never fires.
        loadTimeoutRunnable = Runnable {
            if (isLoadingAd) {
                Log.w(TAG, "Interstitial ad load timed out after ${LOAD_TIMEOUT_MS}ms")
                isLoadingAd = false
                onAdFailedToLoad?.invoke("Ad load timeout")
            }
        }
        mainHandler.postDelayed(loadTimeoutRunnable!!, LOAD_TIMEOUT_MS)
        val adRequest = buildAdRequest()

        InterstitialAd.load(
            activity,
            AD_UNIT_ID,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    // Cancelling the watchdog first keeps it from reporting a timeout for a load
                    // that has already completed.
                    loadTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                    loadTimeoutRunnable = null
                    Log.d(TAG, "Interstitial ad loaded successfully")
                    interstitialAd = ad
                    isLoadingAd = false
                    setupAdCallbacks()
                    onAdLoaded?.invoke()
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    loadTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                    loadTimeoutRunnable = null
                    Log.e(TAG, "Failed to load interstitial ad: ${loadAdError.message}")
                    Log.e(TAG, "Error code: ${loadAdError.code}, Domain: ${loadAdError.domain}")
                    interstitialAd = null
                    isLoadingAd = false
                    onAdFailedToLoad?.invoke(loadAdError.message)
                }
            }
        )
    }

    fun showAdIfLoaded(url: String, onAdShown: (() -> Unit)? = null, onAdNotReady: (() -> Unit)? = null) {
        // Check if ad was already shown for this URL
        if (hasShownAdForCurrentUrl) {
            Log.d(TAG, "Ad already shown for this URL, skipping")
            return
        }

        // Shows only when an ad is held. Otherwise onAdNotReady runs and no load starts here, so
        // the caller has to call loadAd itself.
        if (interstitialAd != null) {
            Log.d(TAG, "Showing interstitial ad for URL: $url")
            interstitialAd?.show(activity)
            // The flag and onAdShown follow the show request directly, without waiting for
            // onAdShowedFullScreenContent.
            hasShownAdForCurrentUrl = true
            onAdShown?.invoke()
        } else {
            Log.d(TAG, "Interstitial ad is not ready yet, needs to be loaded")
            onAdNotReady?.invoke()
        }
    }

    fun resetAdShownFlag() {
        hasShownAdForCurrentUrl = false
    }

    fun destroy() {
        Log.d(TAG, "Destroying InterstitialAdManager")
        // Removing the pending watchdog stops it from calling onAdFailedToLoad after the manager
        // is destroyed.
        loadTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        loadTimeoutRunnable = null
        interstitialAd = null
        isLoadingAd = false
        hasShownAdForCurrentUrl = false
    }
}
