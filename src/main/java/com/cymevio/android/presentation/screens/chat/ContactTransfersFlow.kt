/*
 * A cold flow that narrows upstream transfer lists to the view model's contact. Each collect call
 * subscribes upstream with a fresh filtering collector.
 */
package com.cymevio.android.presentation.screens.chat

import com.cymevio.android.domain.model.ActiveTransfer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ContactTransfersFlow(
    private val upstream: Flow<List<ActiveTransfer>>,
    private val viewModel: ChatViewModel,
) : Flow<List<ActiveTransfer>> {
    override suspend fun collect(collector: FlowCollector<List<ActiveTransfer>>) {
        // Nothing runs until collection starts. Cancelling the collector stops the upstream
        // collection too.
        upstream.collect(ContactTransfersCollector(collector, viewModel))
    }
}
