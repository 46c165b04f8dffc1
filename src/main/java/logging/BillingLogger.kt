/*
 * Logs prefix plus message at error level. A null message appears as the text null.
 */
package logging

import android.util.Log

object BillingLogger {
    @JvmStatic
    fun logMessage(prefix: String, message: String?, tag: String) {
        Log.e(tag, prefix + message)
    }
}
