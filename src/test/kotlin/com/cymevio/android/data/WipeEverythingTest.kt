/*
 * Fills the rig with a user, a sent message and a login-code hash. It then runs the three wipe
 * steps, for the database, the preferences and the keystore, and checks that each store is empty
 * afterwards.
 */
package com.cymevio.android.data

import com.cymevio.android.data.repository.DatabaseWiperImpl
import com.cymevio.android.data.repository.KeystoreWiperImpl
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Wipe, data part: tables emptied, preferences cleared, the app's keys deleted. */
@RunWith(RobolectricTestRunner::class)
class WipeEverythingTest {

    @Test
    fun wipeLeavesNoUserMessagesPreferencesOrKeys() = runBlocking {
        DataTestRig().use { rig ->
            val user = rig.users.createUser("User")
            rig.messages.sendMessage("c1", "hello")
            rig.preferences.setLoginCodeHash("hash")

            // Each wiper covers one store, and the assertions below need all three to have run.
            DatabaseWiperImpl(rig.database).secureWipe()
            rig.preferences.clearAll()
            KeystoreWiperImpl(rig.keystore).deleteAllKeys()

            assertFalse(rig.users.hasUser())
            assertEquals(0, rig.database.messageDao().getTotalCount())
            // Cleared preferences read back as an empty instance id and as not registered.
            assertEquals("", rig.preferences.instanceId.first())
            assertFalse(rig.preferences.isRegistered.first())
            assertEquals(emptyList<String>(), rig.keystore.listAllKeys())
            // The key named after the user's instanceId is checked through the key helper as well
            // as through the keystore listing.
            assertFalse(rig.keys.hasKey("prvc_user_${user.instanceId}"))
        }
    }
}
