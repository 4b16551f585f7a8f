/*
 * A cold flow that exposes the return-key-sends preference as a Boolean stream, adapting upstream
 * preferences through a new collector on each collection.
 */
package com.cymevio.android.presentation.screens.chat

import com.cymevio.android.domain.model.UserPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReturnKeySendsFlow(
    private val upstream: Flow<UserPreferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ReturnKeySendsCollector(collector))
    }
}
