package com.cymevio.android.service.security

import android.os.Process
import com.cymevio.android.data.DataTestRig
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.repository.WipeLifecycleListener
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowProcess

/**
 * The wipe through SecurityWipeServiceImpl: a wipe cut short (here: cancelled while a listener
 * runs, as process death would leave it) is found at the next start through isWipeIncomplete, and
 * the start's resumed wipe clears the database, preferences, keys and the app's files, then ends
 * the process. (The data wipers alone are WipeEverythingTest's.)
 */
@RunWith(RobolectricTestRunner::class)
class InterruptedWipeResumeTest {

    @Test
    fun interruptedWipeIsFoundAndResumedAtStart() = runBlocking {
        DataTestRig().use { rig ->
            rig.users.createUser("User")
            rig.contacts.addContact(Contact(id = "c1", alias = "Ann", code = "ABCDEFGHJ"))
            rig.messages.sendMessage("c1", "hello")
            val saved = listOf(
                File(rig.context.filesDir, "transfers/photo.jpg"),
                File(rig.context.cacheDir, "thumb.bin"),
                File(rig.context.noBackupFilesDir, "send-staging/doc.pdf"),
            ).onEach { it.parentFile!!.mkdirs(); it.writeBytes(ByteArray(20_000) { 7 }) }

            val listenerReached = CompletableDeferred<Unit>()
            val stalling = object : WipeLifecycleListener {
                override suspend fun onWipeStarting() {
                    listenerReached.complete(Unit)
                    awaitCancellation()
                }

                override fun onWipeCompleted() {}
            }
            val interrupted = launch { rig.wipeService(setOf(stalling)).performSecurityWipe(killProcess = false) }
            withTimeout(10_000) { listenerReached.await() }
            interrupted.cancelAndJoin()
            assertTrue("nothing was wiped yet", rig.users.hasUser())

            // The next start: a new service instance, as PRVCApplication.resumeIncompleteWipe uses it.
            val atStart = rig.wipeService()
            assertTrue(atStart.isWipeIncomplete)
            if (atStart.isWipeIncomplete) atStart.performSecurityWipe(true)

            assertFalse(atStart.isWipeIncomplete)
            assertTrue(ShadowProcess.wasKilled(Process.myPid()))
            assertFalse(rig.users.hasUser())
            assertEquals(emptyList<Contact>(), rig.contacts.getAllContacts())
            assertEquals(0, rig.database.messageDao().getTotalCount())
            assertEquals("", rig.preferences.instanceId.first())
            assertEquals(emptyList<String>(), rig.keystore.listAllKeys())
            saved.forEach { assertFalse("$it deleted", it.exists()) }
        }
    }
}
