package com.cymevio.android.domain.usecase

/**
 * Sealed, so a when over these outcomes must cover all five cases; NoOp saves nothing.
 */
sealed class ResetContactCodeOutcome {
    /** The contact's code was changed and saved. */
    object Reset : ResetContactCodeOutcome()
    /** The code matches the contact's current code; nothing to change. */
    object NoOp : ResetContactCodeOutcome()
    /** The given code is not valid. */
    data class InvalidCode(val reason: String) : ResetContactCodeOutcome()
    /** No contact with the given id. */
    object ContactGone : ResetContactCodeOutcome()
    /** Saving the change failed. */
    data class SaveFailed(val message: String) : ResetContactCodeOutcome()
}
