/*
 * Pairs a contact id with the message text to show.
 */
package com.cymevio.android.presentation.state

data class IdentityRotationToast(
    val contactId: String,
    val message: String,
)
