package savedstateregistry

import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.SavedStateRegistry

/**
 * The state that SavedStateController restores and saves for [owner]: the providers by key and the
 * state restored from the last saved bundle.
 */
class BundlableSavedStateRegistry(val owner: LifecycleOwner) {
    var attached: Boolean = false
        private set

    var isRestored: Boolean = false

    var restoredState: Bundle? = null

    val lock: Any = Any()

    val keyToProviders: MutableMap<String, SavedStateRegistry.SavedStateProvider> = LinkedHashMap()

    fun performAttach() {
        attached = true
    }
}
