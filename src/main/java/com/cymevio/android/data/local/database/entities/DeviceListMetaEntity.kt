package com.cymevio.android.data.local.database.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Per-contact metadata for device-list state: the device-list version the
 * local cache currently reflects, plus the contact's anchor fields.
 */
@Entity(tableName = "device_list_meta")
data class DeviceListMetaEntity(
    @PrimaryKey val ownerNameHash: String,
    // Last accepted device-list version; `0` means none accepted yet.
    val deviceListVersion: Long = 0,
    // Fingerprint of the primary subkey, used as a cross-reference into
    // the stored subkeys.
    val primaryDeviceFingerprint: String? = null,
    // Whether the primary device has been anchored yet.
    val ownDeviceAnchor: Boolean = false,
)
