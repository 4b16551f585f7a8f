package com.cymevio.android.service.security

/**
 * Service interface for performing security wipes.
 */
interface SecurityWipeService {

    /**
     * Perform a complete security wipe.
     *
     * @param killProcess whether the process is killed afterwards
     */
    suspend fun performSecurityWipe(killProcess: Boolean = true)

    /**
     * Wipe the database.
     */
    suspend fun wipeDatabase()

    /**
     * Wipe keystore contents.
     */
    suspend fun wipeKeystore()

    /**
     * Wipe preferences.
     */
    suspend fun wipePreferences()

    /**
     * Clear cached files.
     */
    suspend fun wipeCachedFiles()

    /**
     * True if a wipe is in progress.
     */
    val isWipeInProgress: Boolean

    /**
     * True if a wipe was started but not completed.
     */
    val isWipeIncomplete: Boolean
}
