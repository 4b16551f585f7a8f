package com.cymevio.android.service.security

import com.cymevio.android.data.DataTestRig
import com.cymevio.android.service.encryption.EncryptionServiceImpl
import com.cymevio.android.service.security.PasscodeService.Companion.LOCKOUT_DURATION_MS
import com.cymevio.android.service.security.PasscodeService.Companion.LOCKOUT_THRESHOLD
import com.cymevio.android.service.security.PasscodeService.Companion.WIPE_THRESHOLD
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Passcode logic: PasscodeServiceImpl and PanicPinServiceImpl as the Dagger component builds them,
 * on the real preferences and Keystore: a passcode is set and checked, wrong entries lock the app
 * out from LOCKOUT_THRESHOLD and call for a wipe at WIPE_THRESHOLD, and a panic PIN is told apart
 * from the passcode.
 */
@RunWith(RobolectricTestRunner::class)
class PasscodeLockoutAndPanicPinTest {

    private val rig = DataTestRig()
    private val passcode = PasscodeServiceImpl(rig.preferences, EncryptionServiceImpl(), rig.keys)
    private val panicPin = PanicPinServiceImpl(rig.preferences, EncryptionServiceImpl(), rig.keys, passcode)

    @After
    fun tearDown() = rig.close()

    private fun chars(text: String) = text.toCharArray()

    @Test
    fun passcodeIsCheckedLocksOutAtThresholdAndCallsForWipe() = runBlocking {
        assertFalse(passcode.hasPasscode())
        assertThrows(IllegalArgumentException::class.java) { runBlocking { passcode.setPasscode(chars("AB1")) } }
        // First run: the confirmed passcode is stored, then the identity is made.
        passcode.setPasscode(chars("ab12cd"))
        rig.users.createUser("User")
        assertTrue(passcode.hasPasscode())
        // Stored as a PBKDF2 hash sealed with the passcode's Keystore key.
        val stored = rig.preferences.userPreferences.first().loginCodeHash
        assertTrue(rig.keys.decryptString(rig.keys.passcodeKeyAlias, stored).startsWith(PasscodeService.HASH_V2_PREFIX))
        assertTrue(passcode.verifyPasscode(chars("AB12CD")))
        assertFalse(passcode.verifyPasscode(chars("AB12CE")))

        // Each wrong entry is counted, as the login screen does; below the threshold nothing locks.
        repeat(LOCKOUT_THRESHOLD - 1) { passcode.incrementFailedAttempts() }
        assertFalse(passcode.isLockedOut())
        assertTrue(passcode.verifyPasscode(chars("ab12cd")))

        passcode.incrementFailedAttempts()
        assertTrue(passcode.isLockedOut())
        val countdown = passcode.getLockoutRemainingSeconds()
        assertTrue("countdown $countdown s", countdown in LOCKOUT_DURATION_MS / 1000 - 5..LOCKOUT_DURATION_MS / 1000)
        assertFalse("the right passcode is refused while locked out", passcode.verifyPasscode(chars("AB12CD")))

        repeat(WIPE_THRESHOLD - LOCKOUT_THRESHOLD - 1) { passcode.incrementFailedAttempts() }
        assertFalse(passcode.shouldWipe())
        passcode.incrementFailedAttempts()
        assertEquals(WIPE_THRESHOLD, passcode.getFailedAttempts())
        assertTrue(passcode.shouldWipe())

        // A successful unlock resets the count and lifts the lockout.
        passcode.resetFailedAttempts()
        assertFalse(passcode.isLockedOut())
        assertFalse(passcode.shouldWipe())
        assertTrue(passcode.verifyPasscode(chars("AB12CD")))
    }

    @Test
    fun panicPinIsRecognisedAndToldApartFromThePasscode() = runBlocking {
        passcode.setPasscode(chars("AB12CD"))
        rig.users.createUser("User")
        assertFalse(panicPin.isPanicPin(chars("PANIC1")))

        // A PIN equal to the passcode is reported, so the settings and login screens refuse it.
        assertTrue(panicPin.isPinSameAsPasscode(chars("ab12cd")))
        assertFalse(panicPin.isPinSameAsPasscode(chars("PANIC1")))

        panicPin.setPanicPin(chars("panic1"))
        assertTrue(panicPin.isPanicPinEnabled())
        assertTrue(panicPin.isPanicPin(chars("PANIC1")))
        assertFalse(panicPin.isPanicPin(chars("AB12CD")))
        // The passcode still unlocks; the panic PIN does not.
        assertTrue(passcode.verifyPasscode(chars("AB12CD")))
        assertFalse(passcode.verifyPasscode(chars("PANIC1")))

        panicPin.disablePanicPin()
        assertFalse(panicPin.isPanicPin(chars("PANIC1")))
    }
}
