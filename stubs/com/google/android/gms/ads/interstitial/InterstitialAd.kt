// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), package
// com.google.android.gms.ads.interstitial. Own code written from the app's calls.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.deliverLoad
import com.google.android.gms.ads.deliverShow

/**
 * Unlike the real SDK, no interstitial is fetched or displayed; load and show only post callbacks.
 */
abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()

class InterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) = deliverShow("Interstitial ad", activity, fullScreenContentCallback)

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: InterstitialAdLoadCallback) =
            deliverLoad("Interstitial ad", adUnitId, InterstitialAd(), loadCallback)
    }
}
