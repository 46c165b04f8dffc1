package com.sytaro.zefoynew.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

/**
 * A single UMP consent wrapper per process; obtain it through getInstance.
 */
class GoogleMobileAdsConsentManager private constructor(context: Context) {
    private val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(context)

    fun interface OnConsentGatheringCompleteListener {
        fun consentGatheringComplete(error: FormError?)
    }

    /**
     * Requests a consent information update and shows the consent form if required.
     */
    fun gatherConsent(
        activity: Activity,
        onConsentGatheringCompleteListener: OnConsentGatheringCompleteListener
    ) {
        // Default parameters: no debug geography and no under-age tag.
        val params = ConsentRequestParameters.Builder()
            .build()

        // Request an update for consent information
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            // Success listener
            {
                // Consent information updated successfully
                Log.d(TAG, "Consent information updated successfully")
                Log.d(TAG, "Consent status: ${consentInformation.consentStatus}")
                Log.d(TAG, "Can request ads: ${consentInformation.canRequestAds()}")

                // The form step runs only after a successful update, because whether a form is
                // required comes from the refreshed information.
                loadAndShowConsentFormIfRequired(
                    activity,
                    onConsentGatheringCompleteListener
                )
            },
            // Failure listener
            { requestConsentError ->
                Log.e(TAG, "Consent request failed: ${requestConsentError.errorCode} - ${requestConsentError.message}")
                // On failure, no form is shown; canRequestAds still reflects the last stored
                // consent.
                onConsentGatheringCompleteListener.consentGatheringComplete(requestConsentError)
            }
        )
    }

    /**
     * Checks whether ads can be requested, based on the most recent
     * consent information update.
     */
    val canRequestAds: Boolean
        get() = consentInformation.canRequestAds()

    /**
     * Checks if a privacy options entry point is required. This value is based
     * on the most recent successful consent information update.
     */
    val isPrivacyOptionsRequired: Boolean
        get() =
            consentInformation.privacyOptionsRequirementStatus ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    /**
     * Presents a form for the user to change their consent choices.
     */
    fun showPrivacyOptionsForm(
        activity: Activity,
        onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener
    ) {
        Log.d(TAG, "Showing privacy options form")
        UserMessagingPlatform.showPrivacyOptionsForm(activity, onConsentFormDismissedListener)
    }

    private fun loadAndShowConsentFormIfRequired(
        activity: Activity,
        onConsentGatheringCompleteListener: OnConsentGatheringCompleteListener
    ) {
        // Shows the consent form only when one is required
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
            activity,
            ConsentFormDismissHandler(onConsentGatheringCompleteListener, 0)
        )
    }

    companion object {
        private const val TAG = "GoogleMobileAdsConsent"

        @JvmStatic
        fun notifyConsentFormResult(
            onConsentGatheringCompleteListener: OnConsentGatheringCompleteListener,
            loadAndShowError: FormError?
        ) {
            if (loadAndShowError != null) {
                Log.e(TAG, "Consent form error: ${loadAndShowError.errorCode} - ${loadAndShowError.message}")
            } else {
                Log.d(TAG, "Consent form completed or not required")
            }
            // Called in both cases, with null when the form completed or was not needed.
            onConsentGatheringCompleteListener.consentGatheringComplete(loadAndShowError)
        }

        @Volatile
        private var instance: GoogleMobileAdsConsentManager? = null

        /**
         * Double-checked locking on the volatile field creates one instance. It keeps only the
         * application context, so the first caller's context is used and later ones are ignored.
         */
        fun getInstance(context: Context): GoogleMobileAdsConsentManager =
            instance ?: synchronized(this) {
                instance ?: GoogleMobileAdsConsentManager(context.applicationContext)
                    .also { instance = it }
            }
    }
}
