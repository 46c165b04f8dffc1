package com.sytaro.zefoynew.data.preferences

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils
import androidx.core.content.edit

/**
 * PreferencesManager handles all app preferences including:
 * - General app settings via SharedPreferences
 * - Remote config values via SharedPreferences
 * - Onboarding completion track
 */
class PreferencesManager(context: Context) {

    private val sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    /**
     * Remote config values live in their own file so clearRemoteConfigCache can call clear()
     * without touching first-launch or announcement state.
     */
    private val remoteConfigPreferences = context.getSharedPreferences(REMOTE_CONFIG_PREF_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREF_NAME = "ZefoyPreferences"
        private const val REMOTE_CONFIG_PREF_NAME = "remote_config_cache"
        private const val KEY_FIRST_LAUNCH_COMPLETED = "first_launch_completed"
        private const val KEY_LAST_SHOWN_ANNOUNCEMENT_ID = "last_shown_announcement_id"

        private const val KEY_AUTH_URL = "auth_url"
        private const val KEY_AUTH_REFRESH = "auth_refresh"
        private const val KEY_AUTH_LAST_REFRESH_KEY = "auth_last_refresh_key"
        private const val KEY_BOOSTERV3 = "boosterv3"
        private const val KEY_FREER2 = "freer2"
        private const val KEY_ZEFOY2 = "zefoy2"
        private const val KEY_APP_CHECK_FALLBACK_ENABLED = "app_check_fallback_enabled"
        private const val KEY_LAST_FETCH_TIMESTAMP = "last_fetch_timestamp"
    }

    // ==================== GENERAL APP PREFERENCES ====================

    fun isFirstLaunch(): Boolean = !sharedPreferences.getBoolean(KEY_FIRST_LAUNCH_COMPLETED, false)

    fun setFirstLaunchCompleted() {
        sharedPreferences.edit { putBoolean(KEY_FIRST_LAUNCH_COMPLETED, true) }
    }

    fun resetFirstLaunch() {
        sharedPreferences.edit { putBoolean(KEY_FIRST_LAUNCH_COMPLETED, false) }
    }

    fun setGAD() {
        sharedPreferences.edit {
            putInt("gad_has_consent_for_cookies", 1) // Set consent for cookies
        }
    }

    /**
     * -1 means nothing has been shown yet, so any other id is reported as new.
     */
    fun getLastShownAnnouncementId(): Long = 
        sharedPreferences.getLong(KEY_LAST_SHOWN_ANNOUNCEMENT_ID, -1L)

    fun setLastShownAnnouncementId(announcementId: Long) {
        sharedPreferences.edit { putLong(KEY_LAST_SHOWN_ANNOUNCEMENT_ID, announcementId) }
    }

    /**
     * Check if an announcement should be shown based on its unique ID
     * Returns true if the ID differs from the last shown announcement ID
     */
    fun shouldShowAnnouncement(announcementId: Long): Boolean {
        // Only the most recent id is kept, so an older announcement that returns after a newer one
        // counts as new again.
        val lastShownId = getLastShownAnnouncementId()
        return lastShownId != announcementId
    }

    // ==================== REMOTE CONFIG PREFERENCES ====================

    fun getAuthUrl(): String = remoteConfigPreferences.getString(KEY_AUTH_URL, "") ?: ""

    fun setAuthUrl(url: String) {
        remoteConfigPreferences.edit { putString(KEY_AUTH_URL, url) }
    }

    fun getAuthRefresh(): Long = remoteConfigPreferences.getLong(KEY_AUTH_REFRESH, DateUtils.DAY_IN_MILLIS) // Default 24 hours

    fun setAuthRefresh(milliseconds: Long) {
        remoteConfigPreferences.edit { putLong(KEY_AUTH_REFRESH, milliseconds) }
    }

    /**
     * Returns a key name, not a time. Falls back to "auth_last_refresh" when unset.
     */
    fun getAuthLastRefreshKey(): String = remoteConfigPreferences.getString(KEY_AUTH_LAST_REFRESH_KEY, "auth_last_refresh") ?: "auth_last_refresh"

    fun setAuthLastRefreshKey(key: String) {
        remoteConfigPreferences.edit { putString(KEY_AUTH_LAST_REFRESH_KEY, key) }
    }

    fun getBoosterV3(): String = remoteConfigPreferences.getString(KEY_BOOSTERV3, "") ?: ""

    fun setBoosterV3(url: String) {
        remoteConfigPreferences.edit { putString(KEY_BOOSTERV3, url) }
    }

    fun getFreer2(): String = remoteConfigPreferences.getString(KEY_FREER2, "") ?: ""

    fun setFreer2(url: String) {
        remoteConfigPreferences.edit { putString(KEY_FREER2, url) }
    }

    fun getZefoy2(): String = remoteConfigPreferences.getString(KEY_ZEFOY2, "") ?: ""

    fun setZefoy2(url: String) {
        remoteConfigPreferences.edit { putString(KEY_ZEFOY2, url) }
    }

    fun getAppCheckFallbackEnabled(): Boolean = remoteConfigPreferences.getBoolean(KEY_APP_CHECK_FALLBACK_ENABLED, false)

    fun setAppCheckFallbackEnabled(enabled: Boolean) {
        remoteConfigPreferences.edit { putBoolean(KEY_APP_CHECK_FALLBACK_ENABLED, enabled) }
    }

    fun getLastFetchTimestamp(): Long {
        return remoteConfigPreferences.getLong(KEY_LAST_FETCH_TIMESTAMP, 0L)
    }

    fun setLastFetchTimestamp(timestamp: Long) {
        remoteConfigPreferences.edit { putLong(KEY_LAST_FETCH_TIMESTAMP, timestamp) }
    }

    /**
     * Check if remote config cache is valid (within the cache timeout period)
     *
     * @param maxAgeMs Maximum age of cache in milliseconds (default: 1 hour)
     * @return True if cache is still valid, false otherwise
     */
    fun isRemoteConfigCacheValid(maxAgeMs: Long = DateUtils.HOUR_IN_MILLIS): Boolean {
        val lastFetchTimestamp = getLastFetchTimestamp()
        val currentTimeMs = System.currentTimeMillis()
        // A timestamp of 0 (never fetched, or cleared) is always invalid. Example: fetched at
        // 1,000,000 and now 4,500,000 gives an age of 3,500,000, which is under the 3,600,000
        // default, so the cache is valid. A clock set backwards gives a negative age, which also
        // counts as valid.
        return lastFetchTimestamp > 0 && (currentTimeMs - lastFetchTimestamp) < maxAgeMs
    }

    /**
     * Clear all remote config cache
     */
    fun clearRemoteConfigCache() {
        // This also drops the last fetch timestamp, so the cache reads as invalid afterwards and
        // every getter returns its default.
        remoteConfigPreferences.edit { clear() }
    }

    /**
     * Get all cached remote config values as a map
     *
     * @return Map containing all cached remote config values
     */
    fun getAllRemoteConfigValues(): Map<String, Any?> {
        // Values come through the getters, so unset keys appear with their defaults rather than
        // being left out. app_check_fallback_enabled is not included.
        return mapOf(
            KEY_AUTH_URL to getAuthUrl(),
            KEY_AUTH_LAST_REFRESH_KEY to getAuthLastRefreshKey(),
            KEY_AUTH_REFRESH to getAuthRefresh(),
            KEY_BOOSTERV3 to getBoosterV3(),
            KEY_FREER2 to getFreer2(),
            KEY_ZEFOY2 to getZefoy2(),
            KEY_LAST_FETCH_TIMESTAMP to getLastFetchTimestamp()
        )
    }

}
