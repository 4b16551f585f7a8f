package com.cymevio.android.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import com.cymevio.android.data.local.database.PRVCDatabase
import com.cymevio.android.data.local.datastore.UserPreferencesRepositoryImpl
import com.cymevio.android.data.local.keystore.KeystoreManagerImpl
import com.cymevio.android.data.repository.CryptoKeyProviderImpl
import com.cymevio.android.data.repository.MessageRepositoryImpl
import com.cymevio.android.data.repository.UserRepositoryImpl
import com.cymevio.android.di.DatabaseModule
import com.cymevio.stubs.keystore.AndroidKeyStoreProvider
import java.io.Closeable
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.robolectric.RuntimeEnvironment

/**
 * The data layer as the app wires it: the Room database from DatabaseModule (file
 * prvc_database), a DataStore of its own and the Keystore stand-in, emptied for each test.
 */
class DataTestRig : Closeable {
    val context: Context = RuntimeEnvironment.getApplication()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    init {
        AndroidKeyStoreProvider.install()
        AndroidKeyStoreProvider.forgetAllKeys()
    }

    val database: PRVCDatabase = DatabaseModule.provideDatabase(context)
    val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create(scope = scope) {
        context.preferencesDataStoreFile("test_${UUID.randomUUID()}")
    }
    val keystore = KeystoreManagerImpl()
    val keys = CryptoKeyProviderImpl(keystore)
    val preferences = UserPreferencesRepositoryImpl(dataStore)
    val users = UserRepositoryImpl(DatabaseModule.provideUserDao(database), preferences, keys)
    val messages = MessageRepositoryImpl(
        database,
        DatabaseModule.provideMessageDao(database),
        DatabaseModule.provideContactDao(database)
    )

    override fun close() {
        database.close()
        scope.cancel()
    }
}
