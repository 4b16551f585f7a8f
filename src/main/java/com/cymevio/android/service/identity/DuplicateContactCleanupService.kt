package com.cymevio.android.service.identity

import com.cymevio.android.domain.repository.ContactRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Singleton service that deletes duplicate-name-hash orphans and unrecoverable stuck contacts
 * via the [contactRepository].
 */
@Singleton
class DuplicateContactCleanupService @Inject constructor(
    private val scope: CoroutineScope,
    private val contactRepository: ContactRepository,
) {
    /**
     * Launches the cleanup pass on the singleton scope. Failures other than
     * [CancellationException] are swallowed.
     */
    fun runOnce() {
        // Runs on the IO dispatcher and is not awaited, so runOnce returns before any deletion
        // happens.
        scope.launch(Dispatchers.IO) {
            try {
                val orphanIds = contactRepository.findDuplicateNameHashOrphans()
                // Conflicts left intact are counted only; nothing is changed for them.
                contactRepository.countDuplicateNameHashConflictsLeftIntact()
                val unrecoverableStuckIds = contactRepository.findUnrecoverableStuckContacts()
                // A contact can be both an orphan and stuck. distinct passes each id once to
                // deleteByIds.
                val toDelete = (orphanIds + unrecoverableStuckIds).distinct()
                // Skips the delete call when nothing qualifies.
                if (toDelete.isNotEmpty()) {
                    contactRepository.deleteByIds(toDelete)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope still stops the pass.
                throw e
            } catch (_: Exception) {
                // Swallowed.
            }
        }
    }
}
