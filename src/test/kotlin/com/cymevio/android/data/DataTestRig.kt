package com.cymevio.android.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import com.cymevio.android.data.local.database.PRVCDatabase
import com.cymevio.android.data.local.datastore.UserPreferencesRepositoryImpl
import com.cymevio.android.data.local.keystore.KeystoreManagerImpl
import com.cymevio.android.data.repository.ContactRepositoryImpl
import com.cymevio.android.data.repository.CryptoKeyProviderImpl
import com.cymevio.android.data.repository.DatabaseWiperImpl
import com.cymevio.android.data.repository.FileStorageRepositoryImpl
import com.cymevio.android.data.repository.FileTransferRepositoryImpl
import com.cymevio.android.data.repository.KeystoreWiperImpl
import com.cymevio.android.data.repository.MessageRepositoryImpl
import com.cymevio.android.data.repository.QueuedMessageRepositoryImpl
import com.cymevio.android.data.repository.UserRepositoryImpl
import com.cymevio.android.data.repository.VerificationToastDedupStoreImpl
import com.cymevio.android.di.DatabaseModule
import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.presentation.state.VerificationFailedToastCoordinator
import com.cymevio.android.service.identity.InstanceVerificationService
import com.cymevio.android.service.security.SecurityWipeServiceImpl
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
    val files = FileStorageRepositoryImpl(context)
    val fileTransfers = FileTransferRepositoryImpl(DatabaseModule.provideQueuedFileDao(database), files)

    /** The verification event bus; it reads the contact store. */
    val verification by lazy { InstanceVerificationService(contacts) }
    private val verificationFailedToasts by lazy {
        VerificationFailedToastCoordinator(scope, verification, VerificationToastDedupStoreImpl(dataStore))
    }

    /**
     * The contact store as the component wires it. The connection-side services that a delete
     * tears down (data channel, handshake, relay-key flag) are not built: each such step is
     * non-fatal in the repository, and these tests open no connection.
     */
    val contacts: ContactRepositoryImpl = ContactRepositoryImpl(
        DatabaseModule.provideContactDao(database),
        DatabaseModule.provideMessageDao(database),
        fileTransfers,
        files,
        QueuedMessageRepositoryImpl(DatabaseModule.provideQueuedMessageDao(database)),
        files,
        database,
        { verificationFailedToasts },
        { error("no connections in the data rig") },
        { error("no connections in the data rig") },
        { error("no connections in the data rig") },
    )

    /** SecurityWipeServiceImpl over this rig's database, preferences, keys and files. */
    fun wipeService(listeners: Set<WipeLifecycleListener> = emptySet()) = SecurityWipeServiceImpl(
        context, DatabaseWiperImpl(database), preferences, KeystoreWiperImpl(keystore), listeners, files
    )

    override fun close() {
        database.close()
        scope.cancel()
    }
}
