/*
 * Maps each code-reset outcome to snackbar text; the when has no else branch, so each new outcome
 * needs its own message here.
 */
package com.cymevio.android.presentation.screens.contacts

import com.cymevio.android.domain.usecase.ResetContactCodeOutcome

/**
 * Maps a [ResetContactCodeOutcome] to a user-facing snackbar message.
 */
fun ResetContactCodeOutcome.toSnackbarMessage(): String =
    when (this) {
        ResetContactCodeOutcome.Reset -> "Verifying contact…"
        ResetContactCodeOutcome.NoOp -> "Code unchanged"
        // Unlike a failed save, a missing contact is not worth retrying, so the message points the
        // user to adding them again.
        ResetContactCodeOutcome.ContactGone -> "This contact no longer exists. Add them again to verify."
        is ResetContactCodeOutcome.InvalidCode -> "Code contains invalid characters"
        is ResetContactCodeOutcome.SaveFailed -> "Could not save — please try again."
    }
