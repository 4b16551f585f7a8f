/*
 * Describes a user, with derived properties for a shown name and registration status.
 */
package com.cymevio.android.domain.model

data class User(
    val id: String,
    val instanceId: String,
    val userCode: String,
    val username: String,
    val userHash: String,
    val publicKey: String,
    val createdAt: Long,
) {
    /**
     * A blank username falls back to instanceId.
     */
    val displayName: String
        get() = username.ifBlank { instanceId }

    /**
     * Needs both instanceId and publicKey to be non-blank.
     */
    val isRegistered: Boolean
        get() = instanceId.isNotBlank() && publicKey.isNotBlank()

    companion object {
        const val LOCAL_USER_ID = "local_user"
    }
}
