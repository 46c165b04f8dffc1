/*
 * Checks that DataStoreWrapper.edit has already written its change to the preferences file by the
 * time it returns. It also checks that the store's data holds a value from the same-named
 * SharedPreferences beside the new one. The old value is committed before the wrapper is built, so
 * it is already on disk when the wrapper is created.
 */
package app.datastore

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.sytaro.zefoynew.TestSupport
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataStoreWrapperTest {
    @Before fun setUp() = TestSupport.freshProcess()

    @Test
    fun editIsWrittenBeforeItReturnsBesideTheMigratedPreferences() {
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("settings_store", Context.MODE_PRIVATE).edit().putString("old", "kept").commit()
        val store = DataStoreWrapper(context, "settings_store")
        store.edit { it[stringPreferencesKey("new")] = "written" }
        // A non-empty file straight after edit shows the write finished before edit returned, with
        // no waiting on the test's side.
        assertTrue(context.preferencesDataStoreFile("settings_store").length() > 0)
        val stored = runBlocking { store.dataStore.data.first() }
        assertEquals("written", stored[stringPreferencesKey("new")])
        // The key written only to SharedPreferences is read back through the DataStore with its
        // value intact.
        assertEquals("kept", stored[stringPreferencesKey("old")])
    }
}
