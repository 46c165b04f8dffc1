// Stand-in for the User Messaging Platform SDK (com.google.android.ump:user-messaging-platform).
// Plain: a consent info update succeeds and allows ad requests, forms are dismissed with no error (both
// posted on the main looper). Privacy options are REQUIRED only when the system property
// `ump.privacyOptionsRequired` is "true" or a test sets UserMessagingPlatform.privacyOptionsRequiredForTest.
// Own code written from the app's calls.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

private const val TAG = "UserMessagingPlatform"

object UserMessagingPlatform {
    private val consentInformation = ConsentInformation()

    /** Test hook: true makes the privacy options entry point REQUIRED. */
    @JvmStatic
    @Volatile
    var privacyOptionsRequiredForTest = false

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = consentInformation

    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        Log.d(TAG, "Consent form not required")
        Handler(Looper.getMainLooper()).post { listener.onConsentFormDismissed(null) }
    }

    @JvmStatic
    fun showPrivacyOptionsForm(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        Log.d(TAG, "Privacy options form shown and dismissed")
        Handler(Looper.getMainLooper()).post { listener.onConsentFormDismissed(null) }
    }
}

class ConsentInformation internal constructor() {
    @Volatile
    private var updated = false

    /** 0 (UNKNOWN) before the first update, then 1 (NOT_REQUIRED). */
    val consentStatus: Int
        get() = if (updated) 1 else 0

    val privacyOptionsRequirementStatus: PrivacyOptionsRequirementStatus
        get() = if (System.getProperty("ump.privacyOptionsRequired") == "true" ||
            UserMessagingPlatform.privacyOptionsRequiredForTest
        ) PrivacyOptionsRequirementStatus.REQUIRED else PrivacyOptionsRequirementStatus.NOT_REQUIRED

    /** False until a consent info update has succeeded. */
    fun canRequestAds(): Boolean = updated

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onConsentInfoUpdateSuccessListener: OnConsentInfoUpdateSuccessListener,
        onConsentInfoUpdateFailureListener: OnConsentInfoUpdateFailureListener,
    ) {
        Handler(Looper.getMainLooper()).post {
            updated = true
            Log.d(TAG, "Consent info updated: ads may be requested")
            onConsentInfoUpdateSuccessListener.onConsentInfoUpdateSuccess()
        }
    }

    enum class PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(formError: FormError)
    }
}

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

interface ConsentForm {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(formError: FormError?)
    }
}

class FormError(val errorCode: Int, val message: String)
