/*
 * Holds one onboarding page's animation and two text views, found once at creation so
 * OnboardingAdapter can bind without repeated lookups.
 */
package ui.onboarding

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.sytaro.zefoynew.R

class OnboardingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val lottieView: LottieAnimationView = view.findViewById(R.id.lottie_welcome)
    val titleView: TextView = view.findViewById(R.id.tv_onboarding_title)
    val sloganView: TextView = view.findViewById(R.id.tv_onboarding_slogan)
}
