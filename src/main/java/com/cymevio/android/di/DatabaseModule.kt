/*
 * Hilt module in the singleton component that opens the Room database and exposes each DAO from
 * it. Each provider is @Singleton, so Hilt builds the database once and every DAO is taken once
 * from that same instance. Classes that inject these DAOs therefore share one database connection
 * pool.
 */
package com.cymevio.android.di

import android.content.Context
import androidx.room.Room
import com.cymevio.android.data.local.database.PRVCDatabase
import com.cymevio.android.data.local.database.dao.ContactDao
import com.cymevio.android.data.local.database.dao.MessageDao
import com.cymevio.android.data.local.database.dao.QueuedFileDao
import com.cymevio.android.data.local.database.dao.QueuedMessageDao
import com.cymevio.android.data.local.database.dao.UserDao
import com.cymevio.android.data.local.database.dao.VerifySeenNonceDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * Hilt module providing the Room database (file [PRVCDatabase.DATABASE_NAME]) and its DAOs, one
 * instance each per process.
 */
@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    /**
     * Built without migrations or other builder options, so the builder's defaults apply to schema
     * version changes.
     */
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): PRVCDatabase =
        Room.databaseBuilder(context, PRVCDatabase::class.java, PRVCDatabase.DATABASE_NAME).build()

    /**
     * The DAO providers depend on the database provider, so asking for any DAO first builds the
     * database if it is not already open.
     */
    @Provides
    @Singleton
    fun provideMessageDao(database: PRVCDatabase): MessageDao = database.messageDao()

    @Provides
    @Singleton
    fun provideContactDao(database: PRVCDatabase): ContactDao = database.contactDao()

    @Provides
    @Singleton
    fun provideUserDao(database: PRVCDatabase): UserDao = database.userDao()

    /**
     * Each queue DAO comes from the same singleton database as the message and contact DAOs, so
     * all of them work on one set of tables.
     */
    @Provides
    @Singleton
    fun provideQueuedMessageDao(database: PRVCDatabase): QueuedMessageDao =
        database.queuedMessageDao()

    @Provides
    @Singleton
    fun provideQueuedFileDao(database: PRVCDatabase): QueuedFileDao = database.queuedFileDao()

    @Provides
    @Singleton
    fun provideVerifySeenNonceDao(database: PRVCDatabase): VerifySeenNonceDao =
        database.verifySeenNonceDao()
}
