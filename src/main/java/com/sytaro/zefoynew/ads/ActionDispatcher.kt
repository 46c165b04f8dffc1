package com.sytaro.zefoynew.ads

import android.os.Handler
import com.sytaro.zefoynew.MainActivity
import com.sytaro.zefoynew.ui.InterstitialRequest
import kotlin.jvm.internal.p_2
import okhttp3.Address
import okhttp3.CertificatePinner
import okhttp3.Handshake
import okhttp3.internal.connection.ConnectPlan
import androidx.dynamicanimation.animation.a_2

/**
 * Runs one of four fixed calls chosen by kind, casting first, second and third to that call's
 * parameter types. A mismatch throws ClassCastException when invoked.
 */
class ActionDispatcher(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        // Any kind other than 0, 1 or 2, including negatives, takes the last branch.
        return when (kind) {
            0 -> AppOpenAdManager.completeShowAttempt(first as p_2, second as Handler, third as a_2)
            1 -> MainActivity.onInterstitialReady(first as MainActivity, second as InterstitialRequest, third as String)
            2 -> CertificatePinner.a(first as CertificatePinner, second as List<*>, third as String)
            else -> ConnectPlan.a(first as CertificatePinner, second as Handshake, third as Address)
        }
    }
}
