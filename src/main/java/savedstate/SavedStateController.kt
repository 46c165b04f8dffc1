package savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import savedstateregistry.BundlableSavedStateRegistry

class SavedStateController(val registry: BundlableSavedStateRegistry) {

    /**
     * Restores the state previously saved by [performSave] from the passed [Bundle].
     *
     * @param savedState State saved previously by a call to [performSave] or null
     */
    fun performRestore(savedState: Bundle?) {
        val owner: LifecycleOwner = registry.owner
        // Attach first, so the registry is set up even if a check below throws.
        if (!registry.attached) {
            registry.performAttach()
        }
        // Restore must happen before the owner reaches STARTED.
        check(!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            "performRestore cannot be called when owner is ${owner.lifecycle.currentState}"
        }

        // Restoring is allowed only once per registry.
        check(!registry.isRestored) {
            "SavedStateRegistry was already restored."
        }

        // A null bundle or a missing key leaves restoredState null.
        registry.restoredState = when {
            savedState != null && savedState.containsKey("androidx.lifecycle.BundlableSavedStateRegistry.key") -> {
                savedState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key")
            }
            else -> null
        }
        registry.isRestored = true
    }

    /**
     * Saves the restored state and the state of every registered provider into [outBundle].
     *
     * @param outBundle The [Bundle] in which to place the saved state.
     */
    fun performSave(outBundle: Bundle) {
        // Restored state is copied first, so a provider saving under the same key replaces the
        // older entry.
        val bundle = Bundle()
        val restoredState = registry.restoredState
        if (restoredState != null) {
            bundle.putAll(restoredState)
        }
        // Hold the lock while iterating so providers cannot be added or removed mid-save.
        synchronized(registry.lock) {
            for ((key, provider) in registry.keyToProviders) {
                bundle.putBundle(key, provider.saveState())
            }
        }
        // Nothing is written when empty, so a later restore sees no key and gets null.
        if (!bundle.isEmpty) {
            outBundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", bundle)
        }
    }
}
