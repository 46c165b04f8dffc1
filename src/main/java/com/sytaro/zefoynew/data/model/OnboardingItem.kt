/*
 * Builds a fixed list of four onboarding pages. Each page pairs a title with a slogan, and both
 * are read from the string resources of the Context passed in.
 */
package com.sytaro.zefoynew.data.model

import android.content.Context
import com.sytaro.zefoynew.R

/**
 * Holds plain text that was already resolved, not resource IDs, so an item keeps its strings even
 * if the locale changes later.
 */
data class OnboardingItem(
    val title: String,
    val slogan: String
) {
    companion object {
        /**
         * Creates the onboarding items using localized strings
         */
        fun createOnboardingItems(context: Context): List<OnboardingItem> {
            // The list order sets the page order: welcome, boost, all-in-one, then ready. The
            // strings are read on each call, so calling it again after a locale change returns
            // fresh translations.
            return listOf(
                OnboardingItem(
                    title = context.getString(R.string.onboarding_welcome_title),
                    slogan = context.getString(R.string.onboarding_welcome_slogan)
                ),
                OnboardingItem(
                    title = context.getString(R.string.onboarding_boost_title),
                    slogan = context.getString(R.string.onboarding_boost_slogan)
                ),
                OnboardingItem(
                    title = context.getString(R.string.onboarding_allinone_title),
                    slogan = context.getString(R.string.onboarding_allinone_slogan)
                ),
                OnboardingItem(
                    title = context.getString(R.string.onboarding_ready_title),
                    slogan = context.getString(R.string.onboarding_ready_slogan)
                )
            )
        }
    }
}
