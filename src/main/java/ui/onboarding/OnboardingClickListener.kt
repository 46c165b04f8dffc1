/*
 * Handles onboarding button clicks. Mode 0 moves forward one page or finishes on the last page.
 * Any other mode finishes at once.
 */
package ui.onboarding

import android.view.View
import com.sytaro.zefoynew.ui.onboarding.OnboardingActivity

class OnboardingClickListener(private val activity: OnboardingActivity, private val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                // With 3 items, pages 0 and 1 advance, and page 2 calls completeOnboarding.
                if (activity.currentPage < activity.onboardingItems.size - 1) {
                    activity.viewPager.currentItem = activity.currentPage + 1
                } else {
                    activity.completeOnboarding()
                }
            }

            else -> {
                activity.completeOnboarding()
            }
        }
    }
}
