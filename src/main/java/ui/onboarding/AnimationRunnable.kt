/*
 * A Runnable that drives the Lottie animations on the onboarding pages;
 * OnboardingPageChangeListener posts it with mode 2. It finds each page's animation by the
 * lottie_welcome id and applies the mode's action to it.
 */
package ui.onboarding

import com.airbnb.lottie.LottieAnimationView
import com.sytaro.zefoynew.R
import com.sytaro.zefoynew.ui.onboarding.OnboardingActivity

// Mode 0 resumes, mode 1 pauses, any other mode restarts the page animations.
class AnimationRunnable(
    private val activity: OnboardingActivity,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // Only the pager's attached child views are visited, and pages without the
                // animation view are skipped by the safe call.
                for (i in 0 until activity.viewPager.childCount) {
                    activity.viewPager.getChildAt(i).findViewById<LottieAnimationView>(R.id.lottie_welcome)?.resumeAnimation()
                }
            }

            1 -> {
                for (i in 0 until activity.viewPager.childCount) {
                    activity.viewPager.getChildAt(i).findViewById<LottieAnimationView>(R.id.lottie_welcome)?.pauseAnimation()
                }
            }

            else -> {
                // Looks up a fragment tagged "f" plus the current page index; if there is none,
                // view is null and only the loop below runs.
                val view = activity.supportFragmentManager.findFragmentByTag("f${activity.currentPage}")?.view
                val lottieView = view?.findViewById<LottieAnimationView>(R.id.lottie_welcome)
                if (lottieView != null) {
                    // Cancelling before playing makes a running animation restart from the start
                    // instead of continuing.
                    lottieView.cancelAnimation()
                    lottieView.playAnimation()
                }
                // Every attached page is restarted as well, not only the current one.
                for (i in 0 until activity.viewPager.childCount) {
                    activity.viewPager.getChildAt(i).findViewById<LottieAnimationView>(R.id.lottie_welcome)?.let {
                        it.cancelAnimation()
                        it.playAnimation()
                    }
                }
            }
        }
    }
}
