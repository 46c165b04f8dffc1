package fonts

import android.graphics.Typeface

/** Receives the result of a font request. */
interface FontCallback {
    fun onTypefaceRetrieved(typeface: Typeface?)

    fun onTypefaceRequestFailed(reason: Int)
}
