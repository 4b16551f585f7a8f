package com.cymevio.android.domain.repository

/**
 * Domain port for wiping every Android Keystore alias owned by this
 * instance.
 */
interface KeystoreWiper {
    /** Deletes every Keystore alias owned by this instance. */
    suspend fun deleteAllKeys()
}
