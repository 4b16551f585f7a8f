/*
 * Forwards only the preference for whether the return key sends a message, one value per
 * preferences update.
 */
package com.cymevio.android.presentation.screens.chat

import com.cymevio.android.domain.model.UserPreferences
import kotlinx.coroutines.flow.FlowCollector

internal class ReturnKeySendsCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<UserPreferences> {
    override suspend fun emit(value: UserPreferences) {
        collector.emit(value.returnKeySends)
    }
}
