/*
 * Uses the rig's UserPreferencesRepositoryImpl on a DataStore file of its own. A fresh store reads
 * as UserPreferences(), with zero failed attempts and a zero code expiry. Each setter's value is
 * then read back through the same userPreferences flow.
 */
package com.cymevio.android.data

import com.cymevio.android.domain.model.UserPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Message and data settings: defaults before anything is stored, then values round-trip through
 * DataStore.
 */
@RunWith(RobolectricTestRunner::class)
class MessageSettingsPreferencesTest {

    @Test
    fun settingsStartAtDefaultsAndRoundTrip() = runBlocking {
        DataTestRig().use { rig ->
            val prefs = rig.preferences
            assertEquals(UserPreferences(), prefs.userPreferences.first())
            assertEquals(0, prefs.failedAttempts.first())
            assertEquals(0L, prefs.getCodeExpirationDate())

            prefs.setRegistrationData("inst", "User", "hash", "pub", "prvc_user_inst", "login")
            prefs.setUserCode("ABCDEFGH2")
            prefs.setReturnKeySends(true)
            prefs.setConnectionLifetime("1 hour")
            prefs.setChunkSize(100)
            // assertThrows takes a plain lambda, so the suspend setter runs in a nested
            // runBlocking. "2 days" is refused, while the earlier "1 hour" is kept.
            assertThrows(IllegalArgumentException::class.java) { runBlocking { prefs.setConnectionLifetime("2 days") } }
            // The first increment's result is discarded; the second returns the new count, 2.
            assertEquals(2, prefs.incrementFailedAttempts().let { prefs.incrementFailedAttempts() })

            val stored = prefs.userPreferences.first()
            assertTrue(prefs.isRegistered.first())
            assertEquals("ABCDEFGH2", stored.userCode)
            assertTrue(stored.returnKeySends)
            assertEquals("1 hour", stored.connectionLifetime)
            // The 100 passed to setChunkSize is read back as MAX_CHUNK_SIZE.
            assertEquals(UserPreferences.MAX_CHUNK_SIZE, stored.chunkSize)
            assertEquals(2, stored.failedAttempts)
            assertTrue(stored.compressImages)
        }
    }
}
