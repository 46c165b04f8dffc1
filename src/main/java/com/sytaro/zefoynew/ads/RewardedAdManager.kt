/*
 * Loads one rewarded ad on demand, shows it and reports the reward amount and type the user
 * earned. loadAd checks three things in order: consent, a load already in flight, then an ad
 * already held. It then arms a 30-second watchdog on the main looper, which the load callbacks
 * cancel. showAd installs new full-screen callbacks on every call and clears the held ad after
 * dismissal or a show failure. When nothing is ready, showAd starts a load instead. destroy
 * cancels the watchdog and drops the ad.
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
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class RewardedAdManager(
    private val activity: Activity,
    private val consentManager: GoogleMobileAdsConsentManager
) {
    /**
     * Holds the ad from a successful load until that ad is dismissed or fails to show, and
     * isAdReady reports whether it is set.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * True while a load is in flight. Either load callback, the watchdog or destroy clears it.
     */
    private var isLoadingAd = false

    // Gives up on an ad load that gets no response within LOAD_TIMEOUT_MS.
    private var loadTimeoutRunnable: Runnable? = null
    // One handler posts and removes the watchdog: removeCallbacks only reaches its own posts.
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        private const val TAG = "RewardedAdManager"
        private const val AD_UNIT_ID = "YOUR_REWARDED_AD_UNIT_ID"
        private const val LOAD_TIMEOUT_MS = 30_000L
    }

    fun isAdReady(): Boolean {
        return rewardedAd != null
    }

    /**
     * Load a new rewarded ad on-demand
     */
    fun loadAd(
        onAdLoaded: (() -> Unit)? = null,
        onAdFailedToLoad: ((String) -> Unit)? = null
    ) {
        // Check if consent has been obtained
        if (!consentManager.canRequestAds) {
            Log.d(TAG, "Cannot load rewarded ad - consent not obtained")
            onAdFailedToLoad?.invoke("Consent not obtained")
            return
        }

        // If already loading, return
        if (isLoadingAd) {
            Log.d(TAG, "Rewarded ad is already loading")
            return
        }

        // If ad is already loaded, return
        if (rewardedAd != null) {
            Log.d(TAG, "Rewarded ad is already loaded")
            onAdLoaded?.invoke()
            return
        }

        // Setting the flag before the request makes any loadAd call during the load return early
        // instead of starting a second load.
        isLoadingAd = true
        // Schedule a watchdog in case the SDK's callback never fires.
        loadTimeoutRunnable = Runnable {
            if (isLoadingAd) {
                Log.w(TAG, "Rewarded ad load timed out after ${LOAD_TIMEOUT_MS}ms")
                isLoadingAd = false
                onAdFailedToLoad?.invoke("Ad load timeout")
            }
        }
        mainHandler.postDelayed(loadTimeoutRunnable!!, LOAD_TIMEOUT_MS)
        val adRequest = AdRequest.Builder().build()
        Log.d(TAG, "Loading rewarded ad on-demand...")

        RewardedAd.load(
            activity,
            AD_UNIT_ID,
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    // Cancelling the watchdog on either result keeps a finished load from also
                    // being reported as timed out 30 seconds later.
                    loadTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                    loadTimeoutRunnable = null
                    Log.d(TAG, "Rewarded ad loaded successfully")
                    rewardedAd = ad
                    isLoadingAd = false
                    onAdLoaded?.invoke()
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    loadTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                    loadTimeoutRunnable = null
                    Log.e(TAG, "Rewarded ad failed to load: ${loadAdError.message}")
                    rewardedAd = null
                    isLoadingAd = false
                    onAdFailedToLoad?.invoke(loadAdError.message)
                }
            }
        )
    }

    /**
     * The activity parameter shadows the constructor's activity: the ad is shown on the one passed
     * here, while loads use the constructor's.
     */
    fun showAd(
        activity: Activity,
        onUserEarnedReward: (rewardAmount: Int, rewardType: String) -> Unit,
        onAdDismissed: () -> Unit,
        onAdFailedToShow: ((String) -> Unit)? = null
    ) {
        // With no ad held, the caller gets onAdFailedToShow and a load starts with no callbacks,
        // so the result of that load is not reported to this caller.
        if (rewardedAd == null) {
            Log.e(TAG, "Rewarded ad is not ready yet")
            onAdFailedToShow?.invoke("Ad not ready")
            // Try to load if not loading
            loadAd()
            return
        }

        Log.d(TAG, "Showing rewarded ad")

        // Set on every call, so the handlers capture this call's onAdDismissed and
        // onAdFailedToShow.
        rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                Log.d(TAG, "Rewarded ad showed full screen content")
            }

            override fun onAdDismissedFullScreenContent() {
                Log.d(TAG, "Rewarded ad dismissed")
                // Dropping the ad makes isAdReady false, so the next showAd starts a new load.
                rewardedAd = null
                onAdDismissed()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.e(TAG, "Rewarded ad failed to show: ${adError.message}")
                rewardedAd = null
                onAdFailedToShow?.invoke(adError.message)
            }

            override fun onAdClicked() {
                Log.d(TAG, "Rewarded ad clicked")
            }

            override fun onAdImpression() {
                Log.d(TAG, "Rewarded ad recorded impression")
            }
        }

        // The SDK calls the reward listener apart from the dismissal callback, so one showing can
        // produce both onUserEarnedReward and onAdDismissed.
        rewardedAd?.show(activity) { rewardItem ->
            val rewardAmount = rewardItem.amount
            val rewardType = rewardItem.type
            Log.d(TAG, "User earned reward: $rewardAmount $rewardType")
            onUserEarnedReward(rewardAmount, rewardType)
        }
    }

    fun destroy() {
        Log.d(TAG, "Destroying RewardedAdManager")
        // Cancelling the pending watchdog keeps it from calling onAdFailedToLoad after teardown.
        loadTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        loadTimeoutRunnable = null
        rewardedAd = null
        isLoadingAd = false
    }
}
