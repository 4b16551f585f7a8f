package com.cymevio.android.service.identity

import com.cymevio.android.domain.model.RotationReason
import com.cymevio.android.domain.model.User
import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.domain.repository.UserRepository
import com.cymevio.android.service.unimplemented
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
 * J35: the own contact code rotates at start when it has expired, when its timer runs out, after
 * five verifications and on reset; a rotation other than the initial one keeps the old code until
 * the re-registration is confirmed, and a failed re-registration brings the old code back.
 */
@RunWith(RobolectricTestRunner::class)
class OwnContactCodeRotationTest {

    private val oldCode = "ABCDEFGHJ"
    private val users = Users(User(User.LOCAL_USER_ID, "instance", oldCode, "User", InstanceCode.generateHash(oldCode), "pk", 0L))
    private val preferences = RotationPreferences()
    private val service = CodeRotationService(users, preferences, Dispatchers.Default)
    private val threeHours = 3 * 60 * 60 * 1000L

    @After
    fun stopTimers() = runBlocking { service.onWipeStarting() }

    @Test
    fun expiredCodeRotatesAtStartAndKeepsNoOldCode() = runBlocking {
        preferences.expiration = System.currentTimeMillis() - 1_000
        preferences.useCount = 3
        val before = System.currentTimeMillis()
        service.start()
        service.lastEvent.await { it?.reason == RotationReason.INITIAL }
        service.currentUseCount.await { it == 0 }

        val rotated = users.user.userCode
        assertNotEquals(oldCode, rotated)
        assertTrue(InstanceCode.isValid(rotated))
        assertEquals(InstanceCode.generateHash(rotated), users.user.userHash)
        assertTrue(preferences.expiration in before + threeHours..System.currentTimeMillis() + threeHours)
        assertEquals(preferences.expiration, service.expirationDate.value)
        assertEquals(0, preferences.useCount)
        // The initial rotation keeps nothing to revert to and waits for no re-registration.
        assertNull(preferences.previous)
        assertFalse(service.isHandshakePending.value)
        service.revertLastRotation()
        assertEquals(rotated, users.user.userCode)
    }

    @Test
    fun codeRotatesWhenItsTimerRunsOutAndTheOldCodeIsDroppedOnConfirmation() = runBlocking {
        val expiry = System.currentTimeMillis() + 400
        preferences.expiration = expiry
        preferences.useCount = 2
        service.start()
        service.expirationDate.await { it == expiry }
        assertNull(service.lastEvent.value)
        assertEquals(oldCode, users.user.userCode)

        service.lastEvent.await { it?.reason == RotationReason.TIMER }
        service.isHandshakePending.await { it }
        assertNotEquals(oldCode, users.user.userCode)
        assertEquals(Previous(oldCode, InstanceCode.generateHash(oldCode), expiry, 2), preferences.previous)

        val confirmed = async(start = CoroutineStart.UNDISPATCHED) { service.rotationConfirmed.first() }
        service.confirmRotation()
        assertEquals(service.lastEvent.value, confirmed.await())
        assertNull(preferences.previous)
        assertFalse(service.isHandshakePending.value)
        assertEquals(0, preferences.useCount)
    }

    @Test
    fun resetRotatesAndAFailedReRegistrationRestoresTheOldCode() = runBlocking {
        val expiry = System.currentTimeMillis() + 60 * 60 * 1000L
        preferences.expiration = expiry
        preferences.useCount = 1
        service.start()
        service.expirationDate.await { it == expiry }

        service.rotateForReset()
        service.lastEvent.await { it?.reason == RotationReason.RESET }
        assertTrue(service.isHandshakePending.value)
        assertNotEquals(oldCode, users.user.userCode)
        assertEquals(oldCode, preferences.previous?.code)

        // Verifications while the new code waits for re-registration are counted aside...
        service.rotateAfterVerification()
        service.rotateAfterVerification()
        withTimeout(5_000) { while (service.skippedDuringPendingCount < 2) delay(10) }
        assertEquals(0, service.currentUseCount.value)

        // ...and folded into the restored count when the old code comes back.
        service.revertLastRotation()
        assertEquals(oldCode, users.user.userCode)
        assertEquals(InstanceCode.generateHash(oldCode), users.user.userHash)
        assertEquals(expiry, preferences.expiration)
        assertEquals(expiry, service.expirationDate.value)
        assertEquals(3, service.currentUseCount.value)
        assertEquals(3, preferences.useCount)
        assertNull(preferences.previous)
        assertFalse(service.isHandshakePending.value)
    }

    @Test
    fun fifthVerificationRotatesTheCodeAndAWipeStopsRotation() = runBlocking {
        preferences.expiration = System.currentTimeMillis() + 60 * 60 * 1000L
        preferences.useCount = 3
        service.start()
        service.currentUseCount.await { it == 3 }

        service.rotateAfterVerification()
        service.currentUseCount.await { it == 4 }
        assertNull(service.lastEvent.value)
        service.rotateAfterVerification()
        service.lastEvent.await { it?.reason == RotationReason.VERIFICATION }
        service.isHandshakePending.await { it }
        assertEquals(5, preferences.previous?.useCount)
        assertNotEquals(oldCode, users.user.userCode)

        service.onWipeStarting()
        assertNull(service.lastEvent.value)
        assertEquals(0L, service.expirationDate.value)
        assertFalse(service.isHandshakePending.value)
        assertEquals(0, service.currentUseCount.value)
    }

    private suspend fun <T> StateFlow<T>.await(condition: (T) -> Boolean) = withTimeout(5_000) { first(condition) }

    /** The local user, until UserRepositoryImpl is in the build. */
    private class Users(var user: User) : UserRepository by unimplemented<UserRepository>() {
        override suspend fun getCurrentUser() = user

        override suspend fun rotateUserCode(): User {
            val code = InstanceCode.generate()
            user = user.copy(userCode = code, userHash = InstanceCode.generateHash(code))
            return user
        }

        override suspend fun revertUserCode(previousCode: String, previousHash: String) {
            user = user.copy(userCode = previousCode, userHash = previousHash)
        }
    }

    private data class Previous(val code: String, val hash: String?, val expiration: Long, val useCount: Int)

    /** The rotation keys of the preferences store, until UserPreferencesRepositoryImpl is in the build. */
    private class RotationPreferences : UserPreferencesRepository by unimplemented<UserPreferencesRepository>() {
        @Volatile var expiration = 0L
        @Volatile var useCount = 0
        @Volatile var previous: Previous? = null

        override suspend fun getCodeExpirationDate(): Long = expiration
        override suspend fun setCodeExpirationDate(epochMillis: Long) { expiration = epochMillis }
        override suspend fun getCodeVerificationUseCount() = useCount
        override suspend fun setCodeVerificationUseCount(count: Int) { useCount = count }
        override suspend fun savePreviousRotationState(userCode: String, userHash: String, expiration: Long, useCount: Int) {
            previous = Previous(userCode, userHash, expiration, useCount)
        }
        override suspend fun getPreviousUserCode() = previous?.code
        override suspend fun getPreviousUserHash() = previous?.hash
        override suspend fun getPreviousCodeExpiration() = previous?.expiration ?: 0L
        override suspend fun getPreviousCodeVerificationUseCount() = previous?.useCount ?: 0
        override suspend fun clearPreviousRotationState() { previous = null }
    }
}
