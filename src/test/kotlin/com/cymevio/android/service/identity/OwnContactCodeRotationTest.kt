/*
 * Drives CodeRotationService against the user store and preferences of a DataTestRig, on
 * Dispatchers.Default. Its state flows (lastEvent, expirationDate, currentUseCount,
 * isHandshakePending, rotationConfirmed) show each rotation trigger: an expired code at start, the
 * timer, the fifth verification and reset. Every test starts from the user created in a field
 * initializer, seeds the stored expiry and count through stored, then calls start. Because the
 * service works asynchronously, assertions wait on a flow through the await helper. The
 * previous-code preferences hold what a revert restores.
 */
package com.cymevio.android.service.identity

import com.cymevio.android.data.DataTestRig
import com.cymevio.android.domain.model.RotationReason
import com.cymevio.android.util.InstanceCode
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The own contact code rotates at start when it has expired, when its timer runs out, after
 * five verifications and on reset; a rotation other than the initial one keeps the old code until
 * the re-registration is confirmed, and a failed re-registration brings the old code back.
 */
@RunWith(RobolectricTestRunner::class)
class OwnContactCodeRotationTest {

    private val rig = DataTestRig()
    private val users = rig.users
    private val preferences = rig.preferences
    private val service = CodeRotationService(users, preferences, Dispatchers.Default)
    /**
     * Three hours in milliseconds (3 × 60 × 60 × 1000 = 10,800,000), the span by which a fresh
     * code's expiry must lie ahead.
     */
    private val threeHours = 3 * 60 * 60 * 1000L
    /**
     * The code the user has before any rotation; every test compares against it.
     */
    private val oldCode = runBlocking { users.createUser("User").userCode }

    @After
    fun tearDown() = runBlocking {
        // Resets the service's state, as the last test checks, before the rig's store is closed.
        service.onWipeStarting()
        rig.close()
    }

    private suspend fun code() = users.getCurrentUser()!!.userCode

    /**
     * Null when no previous code is stored; otherwise the four previous-code preferences are
     * gathered into one comparable value.
     */
    private suspend fun previous() = preferences.getPreviousUserCode()?.let {
        Previous(it, preferences.getPreviousUserHash(), preferences.getPreviousCodeExpiration(), preferences.getPreviousCodeVerificationUseCount())
    }

    /** The stored code expiry and verification count the service starts from. */
    private suspend fun stored(expiration: Long, useCount: Int) {
        preferences.setCodeExpirationDate(expiration)
        preferences.setCodeVerificationUseCount(useCount)
    }

    @Test
    fun expiredCodeRotatesAtStartAndKeepsNoOldCode() = runBlocking {
        // The stored expiry lies one second in the past, so start finds the code expired, and the
        // count of 3 must then drop to 0.
        stored(System.currentTimeMillis() - 1_000, 3)
        val before = System.currentTimeMillis()
        service.start()
        service.lastEvent.await { it?.reason == RotationReason.INITIAL }
        service.currentUseCount.await { it == 0 }

        val rotated = code()
        assertNotEquals(oldCode, rotated)
        assertTrue(InstanceCode.isValid(rotated))
        assertEquals(rig.keys.sha256(rotated), users.getCurrentUser()!!.userHash)
        val expiration = preferences.getCodeExpirationDate()
        // The new expiry lies three hours after a moment between before and now, which brackets
        // whatever clock reading the service used.
        assertTrue(expiration in before + threeHours..System.currentTimeMillis() + threeHours)
        assertEquals(expiration, service.expirationDate.value)
        assertEquals(0, preferences.getCodeVerificationUseCount())
        // The initial rotation keeps nothing to revert to and waits for no re-registration.
        assertNull(previous())
        assertFalse(service.isHandshakePending.value)
        // With nothing saved, a revert leaves the rotated code in place.
        service.revertLastRotation()
        assertEquals(rotated, code())
    }

    @Test
    fun codeRotatesWhenItsTimerRunsOutAndTheOldCodeIsDroppedOnConfirmation() = runBlocking {
        // 400 ms ahead is long enough to see the service adopt the stored expiry without rotating,
        // and short enough for the timer to fire within the five-second await.
        val expiry = System.currentTimeMillis() + 400
        stored(expiry, 2)
        service.start()
        service.expirationDate.await { it == expiry }
        assertNull(service.lastEvent.value)
        assertEquals(oldCode, code())

        service.lastEvent.await { it?.reason == RotationReason.TIMER }
        service.isHandshakePending.await { it }
        assertNotEquals(oldCode, code())
        // The saved previous entry is the old code, its hash, the seeded expiry and the seeded
        // count of 2.
        assertEquals(Previous(oldCode, rig.keys.sha256(oldCode), expiry, 2), previous())

        // UNDISPATCHED runs the collector into first() before confirmRotation is called, so it is
        // already collecting when the confirmation is emitted.
        val confirmed = async(start = CoroutineStart.UNDISPATCHED) { service.rotationConfirmed.first() }
        service.confirmRotation()
        assertEquals(service.lastEvent.value, confirmed.await())
        assertNull(previous())
        assertFalse(service.isHandshakePending.value)
        // Confirmation drops the previous entry, and the new code starts its count at 0.
        assertEquals(0, preferences.getCodeVerificationUseCount())
    }

    @Test
    fun resetRotatesAndAFailedReRegistrationRestoresTheOldCode() = runBlocking {
        val expiry = System.currentTimeMillis() + 60 * 60 * 1000L
        stored(expiry, 1)
        service.start()
        service.expirationDate.await { it == expiry }

        service.rotateForReset()
        service.lastEvent.await { it?.reason == RotationReason.RESET }
        assertTrue(service.isHandshakePending.value)
        assertNotEquals(oldCode, code())
        assertEquals(oldCode, preferences.getPreviousUserCode())

        // Verifications while the new code waits for re-registration are counted aside...
        service.rotateAfterVerification()
        service.rotateAfterVerification()
        // The two calls are handled asynchronously, so the test polls skippedDuringPendingCount
        // until both are recorded.
        withTimeout(5_000) { while (service.skippedDuringPendingCount < 2) delay(10) }
        // Skipped verifications are not counted toward the pending new code.
        assertEquals(0, service.currentUseCount.value)

        // ...and folded into the restored count when the old code comes back.
        service.revertLastRotation()
        assertEquals(oldCode, code())
        assertEquals(rig.keys.sha256(oldCode), users.getCurrentUser()!!.userHash)
        assertEquals(expiry, preferences.getCodeExpirationDate())
        assertEquals(expiry, service.expirationDate.value)
        // The restored count is 3: the seeded 1 plus the 2 verifications skipped while pending.
        assertEquals(3, service.currentUseCount.value)
        assertEquals(3, preferences.getCodeVerificationUseCount())
        assertNull(previous())
        assertFalse(service.isHandshakePending.value)
    }

    @Test
    fun fifthVerificationRotatesTheCodeAndAWipeStopsRotation() = runBlocking {
        // The count is seeded at 3 so that two more verifications reach five: the fourth only
        // counts, the fifth rotates.
        stored(System.currentTimeMillis() + 60 * 60 * 1000L, 3)
        service.start()
        service.currentUseCount.await { it == 3 }

        service.rotateAfterVerification()
        service.currentUseCount.await { it == 4 }
        assertNull(service.lastEvent.value)
        service.rotateAfterVerification()
        service.lastEvent.await { it?.reason == RotationReason.VERIFICATION }
        service.isHandshakePending.await { it }
        // The saved count is 5, which includes the verification that triggered the rotation.
        assertEquals(5, preferences.getPreviousCodeVerificationUseCount())
        assertNotEquals(oldCode, code())

        // A wipe returns every state flow to its empty value.
        service.onWipeStarting()
        assertNull(service.lastEvent.value)
        assertEquals(0L, service.expirationDate.value)
        assertFalse(service.isHandshakePending.value)
        assertEquals(0, service.currentUseCount.value)
    }

    /**
     * Returns the first value meeting condition. A StateFlow hands its current value first, so an
     * already met condition returns at once. Five seconds without a match fails with a timeout.
     */
    private suspend fun <T> StateFlow<T>.await(condition: (T) -> Boolean) = withTimeout(5_000) { first(condition) }

    /**
     * Mirrors the four previous-code preferences as a data class, so assertEquals compares them
     * field by field.
     */
    private data class Previous(val code: String, val hash: String?, val expiration: Long, val useCount: Int?)
}
