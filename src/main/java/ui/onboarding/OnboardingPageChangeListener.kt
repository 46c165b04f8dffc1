/*
 * On each page selection, records the index on the activity and logs an analytics event. It then
 * refreshes indicators and navigation and restarts the animations.
 */
package ui.onboarding

import com.sytaro.zefoynew.ui.onboarding.OnboardingActivity
import androidx.viewpager2.widget.ViewPager2

class OnboardingPageChangeListener(private val activity: OnboardingActivity) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        // This is set first because AnimationRunnable and OnboardingClickListener read
        // currentPage.
        activity.currentPage = position
        activity.firebaseManager.logEvent("onboarding_page_viewed", mapOf("page_index" to position, "page_title" to activity.onboardingItems[position].title, "total_pages" to activity.onboardingItems.size))
        activity.updateIndicators()
        activity.updateNavigation()
        // Posting defers the restart until the pager has handled the change; mode 2 picks the
        // restart branch.
        activity.viewPager.post(AnimationRunnable(activity, 2))
    }
}
