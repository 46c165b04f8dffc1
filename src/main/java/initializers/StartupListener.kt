package initializers

import android.view.View
import androidx.appcompat.widget.z_2
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.components.ComponentContainer
import com.google.firebase.components.ComponentFactory
import com.google.firebase.datatransport.TransportRegistrar
import com.sytaro.zefoynew.update.InAppUpdateManager

/**
 * One object serves three unrelated callbacks; each is chosen only by which interface the caller
 * invokes.
 */
class StartupListener : ComponentFactory<Any>, OnApplyWindowInsetsListener, OnFailureListener {

    override fun create(container: ComponentContainer): Any {
        return TransportRegistrar.a(container as z_2)
    }


    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Pad the view on every side by the insets
        val navigationBars = insets.getInsets(519)
        view.setPadding(
            navigationBars.left, navigationBars.top,
            navigationBars.right, navigationBars.bottom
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
