/*
 * Wraps one of several MainActivity UI actions in a Runnable, chosen by selector, so callers can
 * post it with runOnUiThread. Selectors 0 to 5 call static MainActivity helpers, and 6 and 7 hide
 * or show the loading overlay. Any other value, such as 8 from AuthStateCallback, hides the
 * unauthorized overlay.
 */
package app.ui

import android.util.Log
import android.view.View
import com.sytaro.zefoynew.MainActivity

class MainActivityAction(
    val activity: MainActivity,
    val selector: Int
): Runnable {
    override fun run() {
        // Selector values outside 0 to 7 do not throw; they all fall into the else branch.
        when(selector){
            0->MainActivity.onBannerRefreshTick(activity)
            1->MainActivity.recreateActivity(activity)
            2->MainActivity.onRestorePurchasesRequested(activity)
            3->MainActivity.onAdInitTimeout(activity)
            4->MainActivity.startLoadingAdsOnUiThread(activity)
            5->MainActivity.refreshBannerAd(activity)
            6->{
                activity.loadingOverlay.visibility = View.GONE
                activity.lottieLoading.pauseAnimation()
                activity.handlePageLoadCompleted()
                activity.scheduleCustomTabForSpecialSites()
            }
            7->{activity.loadingOverlay.visibility = View.VISIBLE
                activity.lottieLoading.playAnimation()
            }
            else ->{
                // Authentication recovered callback
                Log.i("MainActivity", "Authentication recovered notification received")
                activity.hideUnauthorizedOverlay()
            }
        }
    }

}
