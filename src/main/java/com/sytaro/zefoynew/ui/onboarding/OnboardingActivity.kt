/*
 * Runs the first-launch walkthrough, which SplashActivity opens when isFirstLaunch() is true. A
 * ViewPager2 shows the onboarding items above a row of dots, one dot per item, and the Next and
 * Skip clicks go to OnboardingClickListener. updateIndicators and updateNavigation both read
 * currentPage, so they show whatever page it names when they are called. completeOnboarding logs
 * the finish, records the first launch as done, and replaces this screen with MainActivity.
 */
package com.sytaro.zefoynew.ui.onboarding

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import com.sytaro.zefoynew.MainActivity
import com.sytaro.zefoynew.R
import com.sytaro.zefoynew.data.model.OnboardingItem
import com.sytaro.zefoynew.data.preferences.PreferencesManager
import com.sytaro.zefoynew.firebase.FirebaseManager
import ui.onboarding.AnimationRunnable
import ui.onboarding.OnboardingAdapter
import ui.onboarding.OnboardingClickListener
import ui.onboarding.OnboardingPageChangeListener

class OnboardingActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "OnboardingActivity"
        private const val INDICATOR_SIZE_DP = 8
        private const val INDICATOR_MARGIN_DP = 4
    }

    lateinit var viewPager: ViewPager2
    private lateinit var indicatorContainer: LinearLayout
    private lateinit var btnNext: MaterialButton
    private lateinit var btnSkip: MaterialButton

    lateinit var firebaseManager: FirebaseManager
    private lateinit var preferencesManager: PreferencesManager

    lateinit var onboardingItems: List<OnboardingItem>
    var currentPage = 0

    private val pageChangeCallback = OnboardingPageChangeListener(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        firebaseManager = FirebaseManager.getInstance(this)
        preferencesManager = PreferencesManager(this)
        // The items load before the adapter and the indicators, because both read them.
        onboardingItems = OnboardingItem.createOnboardingItems(this)

        viewPager = findViewById(R.id.view_pager)
        indicatorContainer = findViewById(R.id.indicator_container)
        btnNext = findViewById(R.id.btn_next)
        btnSkip = findViewById(R.id.btn_skip)

        viewPager.adapter = OnboardingAdapter(onboardingItems)
        viewPager.registerOnPageChangeCallback(pageChangeCallback)

        // The dots are built before updateIndicators, which only walks the container's existing
        // children.
        setupIndicators()
        updateIndicators()
        updateNavigation()

        btnNext.setOnClickListener(OnboardingClickListener(this, 0))
        btnSkip.setOnClickListener(OnboardingClickListener(this, 1))

        firebaseManager.logScreenView(TAG, TAG)
    }

    private fun setupIndicators() {
        val density = resources.displayMetrics.density
        // Dp become pixels with truncation. At density 2.625, 8 dp gives 21 px and 4 dp gives
        // 10.5, stored as 10 px.
        val size = (INDICATOR_SIZE_DP * density).toInt()
        val margin = (INDICATOR_MARGIN_DP * density).toInt()
        // Clearing first keeps the dot count equal to the item count if this runs again.
        indicatorContainer.removeAllViews()
        for (i in onboardingItems.indices) {
            val dot = View(this)
            dot.background =
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(ContextCompat.getColor(this@OnboardingActivity, R.color.colorPrimary))
                }
            val params = LinearLayout.LayoutParams(size, size)
            params.setMargins(margin, 0, margin, 0)
            indicatorContainer.addView(dot, params)
        }
    }

    fun updateIndicators() {
        for (i in 0 until indicatorContainer.childCount) {
            // With currentPage 1, dot 1 is fully opaque and every other dot is at 30% opacity.
            indicatorContainer.getChildAt(i).alpha = if (i == currentPage) 1f else 0.3f
        }
    }

    fun updateNavigation() {
        // With three items the last page is index 2. An empty list gives -1, which page 0 never
        // matches.
        val isLastPage = currentPage == onboardingItems.size - 1
        btnNext.text = getString(if (isLastPage) R.string.onboarding_get_started else R.string.onboarding_next)
        // INVISIBLE hides Skip but keeps its space in the layout.
        btnSkip.visibility = if (isLastPage) View.INVISIBLE else View.VISIBLE
    }

    fun completeOnboarding() {
        firebaseManager.logEvent(
            "onboarding_completed",
            mapOf(
                "last_page" to currentPage,
                "total_pages" to onboardingItems.size,
                "timestamp" to System.currentTimeMillis(),
            ),
        )
        preferencesManager.setFirstLaunchCompleted()
        // MainActivity starts here with no ticket_url extra, unlike the splash screen's
        // main-screen route.
        startActivity(Intent(this, MainActivity::class.java))
        // finish() drops this screen, so Back from MainActivity does not return to it.
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Posting through the pager runs AnimationRunnable on the main thread after this callback
        // returns.
        viewPager.post(AnimationRunnable(this, 0))
    }

    override fun onPause() {
        super.onPause()
        // Posting through the pager runs AnimationRunnable on the main thread after this callback
        // returns.
        viewPager.post(AnimationRunnable(this, 1))
    }

    override fun onDestroy() {
        // Unregistering stops the pager from calling a listener that holds this activity after it
        // is destroyed.
        viewPager.unregisterOnPageChangeCallback(pageChangeCallback)
        super.onDestroy()
    }
}
