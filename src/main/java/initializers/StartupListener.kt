package initializers

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.tasks.OnFailureListener
import com.sytaro.zefoynew.update.InAppUpdateManager

/**
 * One object serves two unrelated callbacks; each is chosen only by which interface the caller
 * invokes.
 */
class StartupListener : OnApplyWindowInsetsListener, OnFailureListener {

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Pad the view on every side by the insets
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        view.setPadding(
            systemBars.left, systemBars.top,
            systemBars.right, systemBars.bottom
        )
        // The insets are returned unconsumed, so child views still receive them after this view is
        // padded.
        return insets
    }


    override fun onFailure(e: Exception) {
        // A failed update check is handed off; nothing here retries.
        InAppUpdateManager.handleCheckForUpdateFailure(e)
    }
}
