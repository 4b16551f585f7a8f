/*
 * Declares the app's Room database: seven entity tables at schema version 1, with one abstract DAO
 * getter each for messages, contacts, users, queued messages, queued files and seen verify nonces.
 * Room generates the implementing class and the DAO bodies. Queued file segments are a declared
 * table with no getter of their own here. Any change to an entity alters the schema hash, so the
 * version must be raised and a migration supplied, or Room rejects the existing database when it
 * opens.
 */
package com.cymevio.android.data.local.database

import androidx.room.Database
import androidx.room.RoomDatabase
import com.cymevio.android.data.local.database.dao.ContactDao
import com.cymevio.android.data.local.database.dao.MessageDao
import com.cymevio.android.data.local.database.dao.QueuedFileDao
import com.cymevio.android.data.local.database.dao.QueuedMessageDao
import com.cymevio.android.data.local.database.dao.UserDao
import com.cymevio.android.data.local.database.dao.VerifySeenNonceDao
import com.cymevio.android.data.local.database.entities.ContactEntity
import com.cymevio.android.data.local.database.entities.MessageEntity
import com.cymevio.android.data.local.database.entities.QueuedFileEntity
import com.cymevio.android.data.local.database.entities.QueuedFileSegmentEntity
import com.cymevio.android.data.local.database.entities.QueuedMessageEntity
import com.cymevio.android.data.local.database.entities.UserEntity
import com.cymevio.android.data.local.database.entities.VerifySeenNonceEntity

@Database(
    entities = [
        MessageEntity::class,
        ContactEntity::class,
        UserEntity::class,
        QueuedMessageEntity::class,
        QueuedFileEntity::class,
        QueuedFileSegmentEntity::class,
        VerifySeenNonceEntity::class
    ],
    version = 1,
    exportSchema = true
)
abstract class PRVCDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
    abstract fun contactDao(): ContactDao
    abstract fun userDao(): UserDao
    abstract fun queuedMessageDao(): QueuedMessageDao
    abstract fun queuedFileDao(): QueuedFileDao
    abstract fun verifySeenNonceDao(): VerifySeenNonceDao

    companion object {
        const val DATABASE_NAME = "prvc_database"
    }
}
