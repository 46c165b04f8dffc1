/*
 * Feeds onboarding items to the pager. Each item is inflated from item_onboarding, and its holder
 * gets the title and slogan. Its Lottie animation also starts on bind.
 */
package ui.onboarding

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sytaro.zefoynew.R
import com.sytaro.zefoynew.data.model.OnboardingItem

class OnboardingAdapter(private val onboardingItems: List<OnboardingItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int = onboardingItems.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = onboardingItems[position]
        // The cast holds because onCreateViewHolder only ever creates OnboardingViewHolder, so
        // there is one view type.
        val onboardingHolder = holder as OnboardingViewHolder
        onboardingHolder.titleView.text = item.title
        onboardingHolder.sloganView.text = item.slogan
        // A recycled page starts its animation again each time it is bound.
        onboardingHolder.lottieView.playAnimation()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_onboarding, parent, false)
        return OnboardingViewHolder(view)
    }
}
