/*
 * Room data access for the users table, which these queries treat as holding a single local user:
 * most reads take the first row with LIMIT 1 and no filter. Targeted writes instead match id,
 * defaulting to the string local_user, so reads and writes reach the same row only while the
 * stored row carries that id.
 */
package com.cymevio.android.data.local.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.cymevio.android.data.local.database.entities.UserEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface UserDao {
    /**
     * Emits null while the table is empty and re-emits on each change.
     */
    @Query("SELECT * FROM users LIMIT 1")
    fun observeLocalUser(): Flow<UserEntity?>

    /**
     * SQLite EXISTS yields 0 or 1, which Room maps to Boolean.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM users LIMIT 1)")
    fun observeHasLocalUser(): Flow<Boolean>

    @Query("SELECT EXISTS(SELECT 1 FROM users LIMIT 1)")
    suspend fun hasLocalUser(): Boolean

    @Query("SELECT * FROM users WHERE id = :id LIMIT 1")
    suspend fun getById(id: String = "local_user"): UserEntity?

    @Query("SELECT * FROM users LIMIT 1")
    suspend fun getLocalUser(): UserEntity?

    @Query("SELECT publicKey FROM users LIMIT 1")
    suspend fun getPublicKey(): String?

    @Query("SELECT userHash FROM users LIMIT 1")
    suspend fun getUserHash(): String?

    @Query("SELECT instanceId FROM users LIMIT 1")
    suspend fun getInstanceId(): String?

    @Query("SELECT keystoreAlias FROM users LIMIT 1")
    suspend fun getKeystoreAlias(): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(user: UserEntity)

    /**
     * Matches by primary key; if no row has that key, nothing is written.
     */
    @Update
    suspend fun update(user: UserEntity)

    /**
     * userCode and userHash change together in one statement, and updatedAt defaults to the call
     * time.
     */
    @Query("UPDATE users SET userCode = :userCode, userHash = :userHash, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateUserCode(userCode: String, userHash: String, updatedAt: Long = System.currentTimeMillis(), id: String = "local_user")

    @Query("UPDATE users SET username = :username, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateUsername(username: String?, updatedAt: Long = System.currentTimeMillis(), id: String = "local_user")

    @Query("DELETE FROM users")
    suspend fun deleteAll()
}
