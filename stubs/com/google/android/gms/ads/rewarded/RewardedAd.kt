// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), package
// com.google.android.gms.ads.rewarded. A show grants one RewardItem(1, "reward") between showed and
// dismissed. Own code written from the app's calls.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.deliverLoad
import com.google.android.gms.ads.deliverShow

class RewardItem(val amount: Int, val type: String)

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

class RewardedAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity, onUserEarnedRewardListener: OnUserEarnedRewardListener) =
        deliverShow("Rewarded ad", activity, fullScreenContentCallback) {
            onUserEarnedRewardListener.onUserEarnedReward(RewardItem(1, "reward"))
        }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: RewardedAdLoadCallback) =
            deliverLoad("Rewarded ad", adUnitId, RewardedAd(), loadCallback)
    }
}
