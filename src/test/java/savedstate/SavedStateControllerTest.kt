/*
 * Checks SavedStateController saving and restoring BundlableSavedStateRegistry instances built on
 * fresh activities. Saved provider bundles come back on restore. On the next save, a provider
 * registered after restore replaces the restored entry of its key, while untouched keys keep their
 * restored values. Restore is refused when it is repeated or once the activity has started.
 */
package savedstate

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.core.os.bundleOf
import androidx.savedstate.SavedStateRegistry
import com.sytaro.zefoynew.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import savedstateregistry.BundlableSavedStateRegistry

@RunWith(RobolectricTestRunner::class)
class SavedStateControllerTest {
    @Before fun setUp() = TestSupport.freshProcess()

    /**
     * create() stops before start, where restore is still allowed; restoreRules adds start() to
     * get the refused case.
     */
    private fun created() = Robolectric.buildActivity(ComponentActivity::class.java).create()
    private fun provider(n: Int) = SavedStateRegistry.SavedStateProvider { bundleOf("n" to n) }

    @Test
    fun savedProvidersComeBackAndNewProvidersReplaceRestoredKeys() {
        val old = BundlableSavedStateRegistry(created().get())
        old.keyToProviders["a"] = provider(1)
        old.keyToProviders["b"] = provider(2)
        val saved = Bundle().also { SavedStateController(old).performSave(it) }

        val registry = BundlableSavedStateRegistry(created().get())
        SavedStateController(registry).performRestore(saved)
        assertTrue(registry.attached && registry.isRestored)
        assertEquals(1, registry.restoredState!!.getBundle("a")!!.getInt("n"))
        registry.keyToProviders["a"] = provider(3)
        val again = Bundle().also { SavedStateController(registry).performSave(it) }
        // The registry saves everything under this one key, with one bundle per provider key
        // inside it.
        val state = again.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key")!!
        assertEquals(listOf(3, 2), listOf("a", "b").map { state.getBundle(it)!!.getInt("n") })
    }

    @Test
    fun restoreRules() {
        val empty = BundlableSavedStateRegistry(created().get())
        val out = Bundle().also { SavedStateController(empty).performSave(it) }
        // With no providers and nothing restored, save writes nothing at all.
        assertTrue(out.isEmpty)
        SavedStateController(empty).performRestore(null)
        assertNull(empty.restoredState)
        assertThrows(IllegalStateException::class.java) { SavedStateController(empty).performRestore(null) }
        val started = BundlableSavedStateRegistry(created().start().get())
        assertThrows(IllegalStateException::class.java) { SavedStateController(started).performRestore(null) }
    }
}
