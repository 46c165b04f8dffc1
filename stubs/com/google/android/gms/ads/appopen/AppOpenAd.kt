// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), package
// com.google.android.gms.ads.appopen. Own code written from the app's calls.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.deliverLoad
import com.google.android.gms.ads.deliverShow

/**
 * Unlike the real SDK, nothing is fetched or shown; load and show only post callbacks.
 */
class AppOpenAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) = deliverShow("App open ad", activity, fullScreenContentCallback)

    abstract class AppOpenAdLoadCallback : AdLoadCallback<AppOpenAd>()

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, loadCallback: AppOpenAdLoadCallback) =
            deliverLoad("App open ad", adUnitId, AppOpenAd(), loadCallback)
    }
}
