/*
 * Runs UserRepositoryImpl.createUser once on a fresh rig and checks each place it writes. These
 * are the user row, the instance id in DataStore, and three keystore entries, one under an alias
 * built from that instance id. The identity pair then does an RSA-OAEP round trip through standard
 * JCA ciphers, and the passcode key round-trips a string.
 */
package com.cymevio.android.data

import java.util.Base64
import javax.crypto.Cipher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** First run: createUser writes the user row and identity preferences and makes three key pairs. */
@RunWith(RobolectricTestRunner::class)
class FirstRunIdentityTest {

    @Test
    fun createUserStoresIdentityAndKeys() = runBlocking {
        DataTestRig().use { rig ->
            assertFalse(rig.users.hasUser())
            val user = rig.users.createUser("User")

            assertEquals(user, rig.users.getCurrentUser())
            // The code is nine characters long. userHash is recomputed here with the rig's own
            // sha256, so changing either hashing path breaks this check.
            assertEquals(9, user.userCode.length)
            assertEquals(rig.keys.sha256(user.userCode), user.userHash)
            assertEquals(user.instanceId, rig.preferences.instanceId.first())
            val alias = "prvc_user_${user.instanceId}"
            assertEquals(alias, rig.database.userDao().getKeystoreAlias())
            listOf(alias, "prvc_relay_key", "prvc_forwarding_key").forEach { assertTrue(it, rig.keys.hasKey(it)) }
            // publicKey is the standard Base64 text of the key's encoded form, so it decodes to
            // the same bytes that getPublicKey returns.
            assertEquals(user.publicKey, Base64.getEncoder().encodeToString(rig.keys.getPublicKey(alias)!!.encoded))

            // The pair serves RSA-OAEP, and the passcode's AES key round-trips a hash.
            val oaep = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"
            val sealed = Cipher.getInstance(oaep).apply { init(Cipher.ENCRYPT_MODE, rig.keys.getPublicKey(alias)) }
                .doFinal("secret".toByteArray())
            val opened = Cipher.getInstance(oaep).apply { init(Cipher.DECRYPT_MODE, rig.keys.getPrivateKey(alias)) }
                .doFinal(sealed)
            assertArrayEquals("secret".toByteArray(), opened)
            val hash = rig.keys.encryptString(rig.keys.passcodeKeyAlias, "v2:hash")
            assertEquals("v2:hash", rig.keys.decryptString(rig.keys.passcodeKeyAlias, hash))
        }
    }
}
