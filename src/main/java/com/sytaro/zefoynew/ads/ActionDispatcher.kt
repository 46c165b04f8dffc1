package com.sytaro.zefoynew.ads

import android.os.Handler
import com.sytaro.zefoynew.MainActivity
import com.sytaro.zefoynew.ui.InterstitialRequest
import core.ActionRunnable
import kotlin.jvm.internal.Ref

/**
 * Runs one of two fixed calls chosen by kind, casting first, second and third to that call's
 * parameter types. A mismatch throws ClassCastException when invoked.
 */
class ActionDispatcher(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : () -> Unit {
    override fun invoke() {
        // Any kind other than 0 or 1 does nothing.
        when (kind) {
            0 -> AppOpenAdManager.completeShowAttempt(first as Ref.BooleanRef, second as Handler, third as ActionRunnable)
            1 -> MainActivity.onInterstitialReady(first as MainActivity, second as InterstitialRequest, third as String)
        }
    }
}
