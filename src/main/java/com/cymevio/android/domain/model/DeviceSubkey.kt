package com.cymevio.android.domain.model

/**
 * Domain-layer view of a per-device signing subkey.
 *
 * - **Live** — `revokedAtMillis == null`.
 * - **Tombstone** — `revokedAtMillis != null`; the device has been revoked.
 *
 * @property fingerprint Fingerprint of the subkey.
 * @property ownerNameHash Hash of the owner's name.
 * @property publicKey The device subkey's public key.
 * @property isPrimary Whether this is the account's primary device.
 * @property addedAtEpochSeconds Issue time (seconds since epoch).
 * @property revokedAtMillis Tombstone marker.
 */
data class DeviceSubkey(
    val fingerprint: String,
    val ownerNameHash: String,
    val publicKey: String,
    val isPrimary: Boolean,
    val addedAtEpochSeconds: Long,
    val revokedAtMillis: Long? = null,
)
