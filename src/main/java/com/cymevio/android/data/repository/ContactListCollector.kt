package com.cymevio.android.data.repository

import com.cymevio.android.data.local.database.entities.ContactEntity
import com.cymevio.android.domain.model.Contact
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted list of contact entities to domain contacts
 * and passes it on to the downstream collector.
 */
internal class ContactListCollector(
    private val collector: FlowCollector<List<Contact>>,
    private val repository: ContactRepositoryImpl
) : FlowCollector<List<ContactEntity>> {
    override suspend fun emit(value: List<ContactEntity>) {
        // One mapped list goes out per upstream list, and an empty list stays empty.
        collector.emit(value.map { repository.toDomainModel(it) })
    }
}
