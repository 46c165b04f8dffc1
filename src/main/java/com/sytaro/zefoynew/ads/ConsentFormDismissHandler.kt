/*
 * Receives the dismissal of a consent form and routes it by kind. Kind 0 passes target, as the
 * listener, and the error, which may be null, to
 * GoogleMobileAdsConsentManager.notifyConsentFormResult. Any other kind treats target as a
 * SettingsActivity and reports the outcome with a toast, a log line and an analytics event. target
 * is cast inside the callback, so a wrong type throws ClassCastException only when the form is
 * dismissed.
 */
package com.sytaro.zefoynew.ads

import android.util.Log
import android.widget.Toast
import com.google.android.ump.ConsentForm
import com.google.android.ump.FormError
import com.sytaro.zefoynew.R
import com.sytaro.zefoynew.SettingsActivity

class ConsentFormDismissHandler(
    val target: Any?,
    val kind: Int,
) : ConsentForm.OnConsentFormDismissedListener {

    override fun onConsentFormDismissed(e: FormError?) {
        when (kind) {
            0 -> GoogleMobileAdsConsentManager.notifyConsentFormResult(
                target as GoogleMobileAdsConsentManager.OnConsentGatheringCompleteListener,
                e
            )
            else -> {
                val activity = target as SettingsActivity
                // A non-null FormError means the privacy options form failed, and null is taken as
                // success.
                if (e != null) {
                    Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
                    Log.e(activity.logTag, "Privacy options form error: ${e.message}")
                    // The event falls back to "unknown" when the error has no message, and both
                    // events carry a timestamp in epoch milliseconds.
                    activity.firebaseManager.logEvent(
                        "privacy_options_form_error",
                        mapOf(
                            Pair("error_code", e.errorCode),
                            Pair("error_message", e.message ?: "unknown"),
                            Pair("timestamp", System.currentTimeMillis())
                        )
                    )
                } else {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.settings_privacy_options_updated),
                        Toast.LENGTH_SHORT
                    ).show()
                    Log.d(activity.logTag, "Privacy options form completed successfully")
                    activity.firebaseManager.logEvent(
                        "privacy_options_form_completed",
                        mapOf(Pair("timestamp", System.currentTimeMillis()))
                    )
                }
            }
        }
    }
}
