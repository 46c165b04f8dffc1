package prefs

import android.content.SharedPreferences
import java.util.ArrayDeque

/**
 * A queue of strings stored in [preferences] under [key], each entry followed by [separator].
 */
class PersistedQueue(
    @JvmField val preferences: SharedPreferences,
    @JvmField val key: String,
    @JvmField val separator: String,
) {
    @JvmField
    val items: ArrayDeque<String> = ArrayDeque()
}
