package com.cymevio.android.service.identity

import com.cymevio.android.data.DataTestRig
import com.cymevio.android.data.local.database.entities.ContactEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * One cleanup pass over the real contact store deletes the contacts that share a name hash
 * and instance with another row and the unrecoverable stuck ones, keeps the rest, and a later
 * pass deletes nothing more.
 */
@RunWith(RobolectricTestRunner::class)
class DuplicateContactCleanupTest {

    @Test
    fun duplicatesAndStuckContactsAreDeletedAndTheRestKept() = runBlocking {
        DataTestRig().use { rig ->
            val dao = rig.database.contactDao()
            dao.insertAll(
                listOf(
                    ContactEntity("dup-1", nameHash = "H1", instanceName = "I1"),
                    ContactEntity("dup-2", nameHash = "H1", instanceName = "I1"),
                    ContactEntity("other-instance", nameHash = "H1", instanceName = "I2"),
                    ContactEntity("stuck", nameHash = "H3", verificationError = "timeout"),
                    ContactEntity("pending", nameHash = "H4"),
                )
            )
            val scope = CoroutineScope(SupervisorJob())
            val cleanup = DuplicateContactCleanupService(scope, rig.contacts)

            // The second pass (the next start) finds nothing more to delete.
            repeat(2) {
                cleanup.runOnce()
                scope.coroutineContext.job.children.forEach { it.join() }
                assertEquals(listOf("other-instance", "pending"), rig.contacts.getAllContacts().map { it.id }.sorted())
            }
            // The pass ran on the shared application scope without cancelling it.
            assertTrue(scope.coroutineContext.job.isActive)
            scope.coroutineContext.job.cancelAndJoin()
        }
    }
}
