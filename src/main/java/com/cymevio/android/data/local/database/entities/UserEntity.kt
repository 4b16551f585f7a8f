/*
 * Room entity for the users table, storing a user's instance id, user code, hash, public key and
 * keystore alias.
 */
package com.cymevio.android.data.local.database.entities

import androidx.room.Entity

@Entity(
    tableName = "users",
    primaryKeys = ["id"]
)
/**
 * Leaving id out gives LOCAL_USER_ID, so all such rows share one primary key; both timestamps
 * default to construction time.
 */
data class UserEntity(
    val id: String = LOCAL_USER_ID,
    val instanceId: String,
    val userCode: String,
    val username: String? = null,
    val userHash: String,
    val publicKey: String,
    val keystoreAlias: String,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    companion object {
        // Stable row identity of the single local user.
        const val LOCAL_USER_ID = "local_user"
    }
}
