package com.cymevio.android.domain.repository

/**
 * Wipes all data from the database.
 */
interface DatabaseWiper {

    /**
     * Clears all database tables in a single transaction.
     */
    suspend fun clearAllTablesInTransaction()

    /**
     * Perform a secure wipe of all database data.
     */
    suspend fun secureWipe()
}
