/*
 * Checks how ExpirationMode weighs a contact's mode and duration against the global ones. It also
 * checks how an expiry time is derived from a mode, a duration and a start time.
 */
package com.cymevio.android.domain

import com.cymevio.android.domain.model.ExpirationMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Message expiry: a contact's setting against the global default, and the expiry time. */
@RunWith(RobolectricTestRunner::class)
class MessageExpiryResolutionTest {

    @Test
    fun contactSettingWinsAndNeverMeansNoExpiry() {
        val timed = ExpirationMode.TIMED.value
        // A contact mode wins over the global TIMED value. With no contact duration, the global
        // 60.0 is kept.
        assertEquals(ExpirationMode.BURN_ON_READ to 60.0, ExpirationMode.resolveForContact(ExpirationMode.BURN_ON_READ, null, timed, 60.0))
        // A contact set to NEVER resolves to no mode, though its own 30.0 duration is still
        // returned.
        assertEquals(null to 30.0, ExpirationMode.resolveForContact(ExpirationMode.NEVER, 30.0, timed, 60.0))
        assertEquals(ExpirationMode.TIMED to 30.0, ExpirationMode.resolveForContact(null, 30.0, timed, 60.0))
        // A global NEVER, and an unknown global value such as 99, both resolve to no mode with the
        // global duration.
        assertEquals(null to 60.0, ExpirationMode.resolveForContact(null, null, ExpirationMode.NEVER.value, 60.0))
        assertEquals(null to 60.0, ExpirationMode.resolveForContact(null, null, 99, 60.0))

        // CUSTOM adds the duration to the start: 1_000 + 30_000 = 31_000. BURN_ON_READ and no mode
        // give no time.
        assertEquals(31_000L, ExpirationMode.computeExpiresAt(ExpirationMode.CUSTOM, 30_000, 1_000))
        assertNull(ExpirationMode.computeExpiresAt(ExpirationMode.BURN_ON_READ, 30_000, 1_000))
        assertNull(ExpirationMode.computeExpiresAt(null, 30_000, 1_000))
    }
}
