package com.cymevio.android.service.call

import java.security.PrivateKey

import kotlinx.coroutines.flow.first

/**
 * Reads the user's persisted PrivateKey from the alias published into
 * the preferences flow and returns it through the crypto provider.
 * Returns null when the alias is empty or on any error.
 */
internal suspend fun CallManagerImpl.loadCachedPrivateKey(): PrivateKey? = try {
    // Only the first emitted preferences value is read; later alias changes aren't observed.
    val prefs = userPreferencesRepository.userPreferences.first()
    // An empty alias skips the provider and yields null.
    if (prefs.keystoreAlias.isNotEmpty()) cryptoKeyProvider.getPrivateKey(prefs.keystoreAlias)
    else null
} catch (e: Exception) {
    null
}
