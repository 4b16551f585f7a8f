package com.cymevio.android.data.repository

import com.cymevio.android.data.local.database.entities.ContactEntity
import com.cymevio.android.domain.model.Contact
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of a single contact mapped from its entity.
 * Only transforms data when a downstream collector requests it.
 */
internal class SingleContactFlow(
    private val source: Flow<ContactEntity?>,
    private val repository: ContactRepositoryImpl
) : Flow<Contact?> {
    override suspend fun collect(collector: FlowCollector<Contact?>) {
        // Each collect starts its own collection of the source, and nothing is shared between
        // collectors.
        source.collect(SingleContactCollector(collector, repository))
    }
}
