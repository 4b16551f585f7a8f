package com.cymevio.android.presentation.screens.chatinfo

import android.util.Log
import com.cymevio.android.domain.model.Contact
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.CancellationException

/** Error handler for the contact flow: rethrows cancellation, logs anything else. */
internal suspend fun observeContactError(collector: FlowCollector<Contact>, e: Throwable) {
    // Cancellation must propagate so the collecting coroutine stops; other errors are only logged
    // and emit nothing.
    if (e is CancellationException) throw e
    Log.e("ChatInfoVM", "Failed to observe contact: ${e.message}")
}
