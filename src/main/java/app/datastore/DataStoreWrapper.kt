/*
 * Opens a preferences DataStore named by storeName and offers a blocking edit over it. On first
 * use, the SharedPreferences file of the same name is migrated in. A corrupted file is replaced
 * with empty preferences instead of failing reads.
 */
package app.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.runBlocking

class DataStoreWrapper(context: Context, private val storeName: String) {

    private val threadLocal = ThreadLocal<Any>()

    val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create(
        corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
        migrations = listOf(SharedPreferencesMigration(context.applicationContext, storeName)),
        produceFile = { context.applicationContext.preferencesDataStoreFile(storeName) }
    )

    // Applies the given changes and waits until they are written.
    fun edit(callback: (MutablePreferences) -> Unit) {
        // runBlocking holds the calling thread until DataStore commits, so calling this from the
        // main thread blocks it for the disk write.
        runBlocking {
            // The callback runs inside the edit transaction; if it throws, nothing is written and
            // the exception leaves runBlocking.
            dataStore.edit { callback.invoke(it) }
        }
    }
}
