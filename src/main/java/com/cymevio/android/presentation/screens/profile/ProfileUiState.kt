/*
 * Holds one immutable snapshot of the profile screen: the saved and edited username, identity
 * strings, and loading, saving, error and success flags. Derived getters shorten long keys for
 * display and detect unsaved edits.
 */
package com.cymevio.android.presentation.screens.profile

import androidx.compose.runtime.Immutable

@Immutable
data class ProfileUiState(
    val username: String = "",
    val editedUsername: String = "",
    val instanceId: String = "",
    val publicKey: String = "",
    val userHash: String = "",
    val friendCode: String = "",
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val error: String? = null,
    val saveSuccess: Boolean = false,
) {
    /**
     * Keys over 20 characters keep their first and last 8, so a 64-character key shows as 19
     * characters.
     */
    val truncatedPublicKey: String
        get() = if (publicKey.length > 20) {
            "${publicKey.take(8)}...${publicKey.takeLast(8)}"
        } else {
            publicKey
        }

    val truncatedUserHash: String
        get() = if (userHash.length > 16) {
            "${userHash.take(8)}...${userHash.takeLast(8)}"
        } else {
            userHash
        }

    /**
     * Only the edited value is trimmed, so "bob " against a saved "bob" counts as unchanged.
     */
    val hasChanges: Boolean
        get() = editedUsername.trim() != username
}
