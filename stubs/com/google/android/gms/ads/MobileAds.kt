// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), package
// com.google.android.gms.ads. Plain: initialization reports one READY adapter, every load succeeds and
// every show reports showed -> (reward) -> dismissed, all posted on the main looper. A test may make
// loads fail with MobileAds.failAdLoadsForTest, leave full-screen loads unanswered with holdAdLoadsForTest,
// or make shows fail with failAdShowsForTest. Own code written from the app's calls.
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.FrameLayout
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.rewarded.RewardItem

private const val TAG = "MobileAds"

private fun postOnMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

object MobileAds {
    private var status: InitializationStatus? = null

    /** Test hook: true makes every ad load (banner, app open, interstitial, rewarded) fail with no fill. */
    @JvmStatic
    @Volatile
    var failAdLoadsForTest = false

    /** Test hook: true makes every full-screen ad load go unanswered, as when the network hangs. */
    @JvmStatic
    @Volatile
    var holdAdLoadsForTest = false

    /** Test hook: true makes every full-screen ad show fail (internal error, code 0). */
    @JvmStatic
    @Volatile
    var failAdShowsForTest = false

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        postOnMain {
            val initialized = InitializationStatus(
                mapOf(MobileAds::class.java.name to AdapterStatus(AdapterStatus.State.READY, 0))
            )
            status = initialized
            Log.d(TAG, "Mobile Ads initialized for ${context.packageName}")
            listener.onInitializationComplete(initialized)
        }
    }

    @JvmStatic
    fun getVersion(): VersionInfo = VersionInfo(0, 0, 0)

    /** Null until initialize has completed. */
    @JvmStatic
    fun getInitializationStatus(): InitializationStatus? = status
}

class VersionInfo(private val major: Int, private val minor: Int, private val micro: Int) {
    override fun toString() = "$major.$minor.$micro"
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize = AdSize(width, 50)
    }
}

/** Network extras are accepted and not used: no ad network runs here. */
class AdRequest private constructor() {
    class Builder {
        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle): Builder = this

        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String, val domain: String)

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdClosed() {}
}

abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdImpression() {}
    open fun onAdClicked() {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}

/** A banner view; it stays empty, a load only reports to [adListener]. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null

    fun setAdSize(adSize: AdSize) {
        Log.d(TAG, "Banner size ${adSize.width}x${adSize.height}")
    }

    fun loadAd(adRequest: AdRequest) {
        val fail = MobileAds.failAdLoadsForTest
        Log.d(TAG, "Banner load for $adUnitId (fails: $fail)")
        postOnMain {
            if (fail) adListener?.onAdFailedToLoad(noFill()) else adListener?.onAdLoaded()
        }
    }

    fun pause() {}

    fun resume() {}

    fun destroy() {
        adListener = null
    }
}

private fun noFill() = LoadAdError(3, "No fill.", "com.google.android.gms.ads")

/** Answers a full-screen ad load on the main looper. */
internal fun <AdT> deliverLoad(kind: String, adUnitId: String, ad: AdT, callback: AdLoadCallback<AdT>) {
    val fail = MobileAds.failAdLoadsForTest
    Log.d(TAG, "$kind load for $adUnitId (fails: $fail)")
    if (MobileAds.holdAdLoadsForTest) return
    postOnMain {
        if (fail) callback.onAdFailedToLoad(noFill()) else callback.onAdLoaded(ad)
    }
}

/** Shows a full-screen ad: showed, then the reward if any, then dismissed, on the main looper. */
internal fun deliverShow(kind: String, activity: Activity, callback: FullScreenContentCallback?, reward: (() -> Unit)? = null) {
    Log.d(TAG, "$kind shown on ${activity.javaClass.simpleName}")
    postOnMain {
        if (MobileAds.failAdShowsForTest) {
            callback?.onAdFailedToShowFullScreenContent(AdError(0, "Internal error.", "com.google.android.gms.ads"))
            return@postOnMain
        }
        callback?.onAdShowedFullScreenContent()
        reward?.invoke()
        callback?.onAdDismissedFullScreenContent()
    }
}
