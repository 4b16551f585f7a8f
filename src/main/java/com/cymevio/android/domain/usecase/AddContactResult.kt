/*
 * Result of adding a contact: success with an id, an existing contact's id, alias, code and name
 * hash, or an error message.
 */
package com.cymevio.android.domain.usecase

sealed class AddContactResult {
    data class Success(val contactId: String) : AddContactResult()
    data class AlreadyExists(
        val contactId: String,
        val existingAlias: String,
        val code: String,
        val nameHash: String,
    ) : AddContactResult()
    data class Error(val message: String) : AddContactResult()
}
