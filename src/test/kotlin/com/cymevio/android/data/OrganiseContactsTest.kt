/*
 * Exercises ContactRepositoryImpl as DataTestRig wires it. It covers the fields that rename, pin,
 * mute and reset write, and the one-time change from connected to offline. It also covers deletion
 * by single id and by list, which must clear that contact's messages and queued files in the
 * shared database while leaving other contacts' rows.
 */
package com.cymevio.android.data

import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.FileTransfer
import com.cymevio.android.util.InstanceCode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Organising contacts (and the stores that adding and editing a contact write), data side:
 * ContactRepositoryImpl as the component wires it adds a contact, renames, pins, mutes and resets
 * it, and deleting contacts, one or several, takes their messages and queued files with them and
 * leaves other contacts' rows alone.
 */
@RunWith(RobolectricTestRunner::class)
class OrganiseContactsTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own rig; tearDown
     * closes that rig's database and scope.
     */
    private val rig = DataTestRig()
    private val contacts = rig.contacts

    @After
    fun tearDown() = rig.close()

    /**
     * Stores a contact whose alias is its id and whose nameHash comes from
     * InstanceCode.generateHash of the code. resetContact and getContactByNameHash are checked
     * against this same hash.
     */
    private suspend fun add(id: String, code: String) =
        contacts.addContact(Contact(id = id, alias = id, code = code, nameHash = InstanceCode.generateHash(code)))

    @Test
    fun addRenamePinMuteAndResetAreStored() = runBlocking {
        add("ann", "ABCDEFGHJ")
        assertEquals(listOf("ann"), contacts.observeAllContacts().first().map { it.id })

        contacts.updateAlias("ann", "Annie")
        contacts.togglePinned("ann")
        contacts.toggleMuted("ann")
        var ann = contacts.getContact("ann")!!
        assertEquals("Annie", ann.alias)
        assertTrue(ann.isPinned)
        assertNotNull(ann.pinnedAt)
        assertTrue(ann.isMuted)
        contacts.togglePinned("ann")
        ann = contacts.getContact("ann")!!
        assertFalse(ann.isPinned)
        assertNull(ann.pinnedAt)

        // Reset (re-adding by a new code) drops the learned identity and trust.
        contacts.storePeerDiscoveryInfo("ann", "INSTANCE", "KEY")
        contacts.updateTrustStatus("ann", true)
        val newCode = "KMNPQRSTU"
        contacts.resetContact("ann", "Ann B", newCode, InstanceCode.generateHash(newCode))
        ann = contacts.getContact("ann")!!
        assertEquals(listOf("Ann B", newCode, InstanceCode.generateHash(newCode)), listOf(ann.alias, ann.code, ann.nameHash))
        assertNull(ann.instanceName)
        assertNull(ann.publicKey)
        assertFalse(ann.trusted)
        assertEquals(ann, contacts.getContactByNameHash(InstanceCode.generateHash(newCode)))
        // Mute survives the reset, while alias, code, hash, identity and trust are replaced.
        assertTrue(ann.isMuted)
    }

    @Test
    fun aConnectedContactIsMarkedOfflineOnce() = runBlocking {
        add("ann", "ABCDEFGHJ")
        contacts.updateConnectionStatus("ann", true)
        // Returns true only when it changes a connected contact. The second call finds ann already
        // offline and returns false.
        assertTrue(contacts.markDisconnectedIfConnected("ann"))
        assertFalse(contacts.getContact("ann")!!.connected)
        assertFalse(contacts.markDisconnectedIfConnected("ann"))
    }

    @Test
    fun deletingContactsRemovesTheirMessagesAndQueuedFiles() = runBlocking {
        val ids = listOf("ann", "bob", "cat", "dan")
        ids.forEachIndexed { i, id ->
            add(id, "ABCDEFGH${"JKMN"[i]}")
            rig.messages.sendMessage(id, "hello $id")
            rig.fileTransfers.insertQueuedFile(FileTransfer("file-$id", "$id.pdf", 10, "application/pdf", id))
        }
        val messageDao = rig.database.messageDao()
        val queuedFileDao = rig.database.queuedFileDao()

        // One contact is deleted alone and two by list, so both paths are held to the same
        // expectations below.
        contacts.deleteContact("ann")
        contacts.deleteContacts(listOf("bob", "cat"))

        assertEquals(listOf("dan"), contacts.getAllContacts().map { it.id })
        listOf("ann", "bob", "cat").forEach { id ->
            assertEquals("messages of $id", 0, messageDao.getCountForContact(id))
            assertEquals("queued files of $id", 0, queuedFileDao.getCountForContact(id))
        }
        assertEquals(1, messageDao.getCountForContact("dan"))
        assertEquals(1, queuedFileDao.getCountForContact("dan"))
    }
}
