package app.ui

import android.util.Log
import com.sytaro.zefoynew.MainActivity

/**
 * Kind 1 hands a changed URL to MainActivity; any other kind reports an authentication failure
 * with [text] as the error.
 */
class MainActivityMessage(
    val activity: MainActivity,
    val kind: Int,
    val text: String,
) : Runnable {
    constructor(activity: MainActivity, error: String) : this(activity, 0, error)

    override fun run() {
        when (kind) {
            1 -> activity.handleUrlChange(text)
            else -> {
                // Authentication failed callback
                Log.w("MainActivity", "Authentication failed notification received: $text")
                activity.showUnauthorizedOverlay()
            }
        }
    }
}
