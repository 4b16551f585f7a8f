package com.cymevio.android.data.local.database.entities

import androidx.room.Entity

/**
 * One entry per device-list subkey seen for a given owner.
 */
@Entity(
    tableName = "device_subkeys",
    primaryKeys = ["fingerprint", "ownerNameHash"],
)
/**
 * Keyed on fingerprint plus owner; added time is in seconds, but revocation is in milliseconds.
 */
data class DeviceSubkeyEntity(
    val fingerprint: String,
    val ownerNameHash: String,
    val publicKey: String,
    val isPrimary: Boolean,
    val addedAtEpochSeconds: Long,
    val revokedAtMillis: Long? = null,
)
