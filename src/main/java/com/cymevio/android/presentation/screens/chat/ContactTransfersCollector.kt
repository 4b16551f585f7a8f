/*
 * Filters each emitted transfer list down to transfers for the view model's contact and passes the
 * result to the downstream collector.
 */
package com.cymevio.android.presentation.screens.chat

import com.cymevio.android.domain.model.ActiveTransfer
import kotlinx.coroutines.flow.FlowCollector

internal class ContactTransfersCollector(
    private val collector: FlowCollector<List<ActiveTransfer>>,
    private val viewModel: ChatViewModel,
) : FlowCollector<List<ActiveTransfer>> {
    override suspend fun emit(value: List<ActiveTransfer>) {
        // The contact id is read again on every emission, and an empty list is still forwarded.
        collector.emit(value.filter { it.contactId == viewModel.contactId })
    }
}
