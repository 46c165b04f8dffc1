/*
 * Checks that PreferencesManager counts its remote-config cache as valid only when a fetch time
 * has been stored and is younger than the maximum age passed in, and as invalid again once the
 * cache is cleared.
 */
package com.sytaro.zefoynew.data.preferences

import com.sytaro.zefoynew.TestSupport
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteConfigCacheTest {
    @Before fun setUp() = TestSupport.freshProcess()

    @Test
    fun cacheIsValidOnlyWhileYoungerThanTheMaxAge() {
        val prefs = PreferencesManager(RuntimeEnvironment.getApplication())
        // Never fetched is invalid however long the cache may live.
        assertFalse(prefs.isRemoteConfigCacheValid(Long.MAX_VALUE))
        prefs.setLastFetchTimestamp(System.currentTimeMillis() - 60_000)
        // The default maximum age must exceed the 60 s stored above for this assertion to hold.
        assertTrue(prefs.isRemoteConfigCacheValid())
        assertFalse(prefs.isRemoteConfigCacheValid(30_000))
        prefs.clearRemoteConfigCache()
        assertFalse(prefs.isRemoteConfigCacheValid(Long.MAX_VALUE))
    }
}
