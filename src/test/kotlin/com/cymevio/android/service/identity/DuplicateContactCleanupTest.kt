package com.cymevio.android.service.identity

import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.service.unimplemented
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J41: one cleanup pass deletes the duplicate-name-hash orphans and the unrecoverable stuck
 * contacts the contact store finds, each once, and touches nothing when there are none.
 */
@RunWith(RobolectricTestRunner::class)
class DuplicateContactCleanupTest {

    @Test
    fun orphansAndStuckContactsAreDeletedOnceInOnePass() = runBlocking {
        val contacts = Contacts(orphans = listOf("dup-1", "dup-2"), stuck = listOf("dup-2", "stuck-1"))
        val scope = CoroutineScope(SupervisorJob())
        DuplicateContactCleanupService(scope, contacts).runOnce()
        assertEquals(listOf("dup-1", "dup-2", "stuck-1"), withTimeout(5_000) { contacts.deleted.await() })
        assertEquals(1, contacts.conflictCounts)
        scope.coroutineContext.job.children.forEach { it.join() }
        assertEquals(1, contacts.deleteCalls)
        scope.coroutineContext.job.cancelAndJoin()
    }

    @Test
    fun nothingIsDeletedWhenNothingQualifiesAndAFailingStoreIsSwallowed() = runBlocking {
        val scope = CoroutineScope(SupervisorJob())
        val clean = Contacts(orphans = emptyList(), stuck = emptyList())
        DuplicateContactCleanupService(scope, clean).runOnce()
        val failing = Contacts(orphans = listOf("dup-1"), stuck = emptyList(), failWith = IllegalStateException("db closed"))
        DuplicateContactCleanupService(scope, failing).runOnce()
        scope.coroutineContext.job.children.forEach { it.join() }
        assertEquals(0, clean.deleteCalls)
        assertEquals(1, clean.conflictCounts)
        assertEquals(0, failing.deleteCalls)
        // The pass ran on the shared application scope without cancelling it.
        assertTrue(scope.coroutineContext.job.isActive)
        scope.coroutineContext.job.cancelAndJoin()
    }

    /** What the contact store reports, until ContactRepositoryImpl is in the build. */
    private class Contacts(
        private val orphans: List<String>,
        private val stuck: List<String>,
        private val failWith: Exception? = null,
    ) : ContactRepository by unimplemented<ContactRepository>() {
        val deleted = CompletableDeferred<List<String>>()
        @Volatile var deleteCalls = 0
        @Volatile var conflictCounts = 0

        override suspend fun findDuplicateNameHashOrphans(): List<String> = failWith?.let { throw it } ?: orphans
        override suspend fun countDuplicateNameHashConflictsLeftIntact(): Int = 1.also { conflictCounts++ }
        override suspend fun findUnrecoverableStuckContacts() = stuck
        override suspend fun deleteByIds(contactIds: List<String>) {
            deleteCalls++
            deleted.complete(contactIds)
        }
    }
}
