package com.cymevio.android.data.repository

import com.cymevio.android.data.local.database.entities.ContactEntity
import com.cymevio.android.domain.model.Contact
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted contact entity to a domain contact; null stays null.
 */
internal class SingleContactCollector(
    private val collector: FlowCollector<Contact?>,
    private val repository: ContactRepositoryImpl
) : FlowCollector<ContactEntity?> {
    override suspend fun emit(value: ContactEntity?) {
        // A null entity is passed on as null, not dropped, so collectors still get an update when
        // it is absent.
        collector.emit(value?.let { repository.toDomainModel(it) })
    }
}
