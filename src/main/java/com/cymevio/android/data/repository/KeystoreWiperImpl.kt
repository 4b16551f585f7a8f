/*
 * Fulfils the domain KeystoreWiper contract by passing key deletion to the injected
 * KeystoreManager, one shared instance per graph.
 */
package com.cymevio.android.data.repository

import com.cymevio.android.data.local.keystore.KeystoreManager
import com.cymevio.android.domain.repository.KeystoreWiper
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class KeystoreWiperImpl @Inject constructor(
    private val keystoreManager: KeystoreManager,
) : KeystoreWiper {

    override suspend fun deleteAllKeys() {
        // Moves the blocking manager call onto the IO dispatcher, so callers suspend rather than
        // block and resume only after deletion finishes.
        withContext(Dispatchers.IO) {
            keystoreManager.deleteAllKeys()
        }
    }
}
