/*
 * Turns a flow of contact entity lists into domain contacts lazily. Collecting wraps the
 * downstream collector in ContactListCollector, which maps each emitted list through the
 * repository.
 */
package com.cymevio.android.data.repository

import com.cymevio.android.data.local.database.entities.ContactEntity
import com.cymevio.android.domain.model.Contact
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ContactListFlow(
    private val source: Flow<List<ContactEntity>>,
    private val repository: ContactRepositoryImpl
) : Flow<List<Contact>> {
    override suspend fun collect(collector: FlowCollector<List<Contact>>) {
        source.collect(ContactListCollector(collector, repository))
    }
}
