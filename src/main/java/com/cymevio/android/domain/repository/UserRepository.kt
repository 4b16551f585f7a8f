package com.cymevio.android.domain.repository

import com.cymevio.android.domain.model.User

import kotlinx.coroutines.flow.Flow

interface UserRepository {
    fun observeCurrentUser(): Flow<User?>
    suspend fun getCurrentUser(): User?
    suspend fun createUser(username: String): User
    suspend fun hasUser(): Boolean
    suspend fun updateUsername(username: String)
    /**
     * Returns the updated User, or null when there is none. revertUserCode requires non-null previous code and hash.
     */
    suspend fun rotateUserCode(): User?
    // Restores the previous user code and hash.
    suspend fun revertUserCode(previousCode: String, previousHash: String)
    suspend fun deleteUser()
}
