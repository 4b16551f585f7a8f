/*
 * Dagger factory that builds ContactRepositoryImpl from eleven dependencies held as Providers. The
 * DAOs, file and queue repositories and the database are resolved right away when get runs. The
 * dedup cleaner, connection manager, handshake service and relay key exchange service are passed
 * as Lazy wrappers, so they are resolved only when the repository first uses them.
 */
package com.cymevio.android.data.repository;

import com.cymevio.android.data.local.database.PRVCDatabase;
import com.cymevio.android.data.local.database.dao.ContactDao;
import com.cymevio.android.data.local.database.dao.MessageDao;
import com.cymevio.android.domain.repository.FileStagingStorage;
import com.cymevio.android.domain.repository.FileStorageRepository;
import com.cymevio.android.domain.repository.FileTransferRepository;
import com.cymevio.android.domain.repository.QueuedMessageRepository;
import com.cymevio.android.domain.repository.VerificationFailureDedupCleaner;
import com.cymevio.android.service.identity.BilateralHandshakeService;
import com.cymevio.android.service.messaging.MessagingConnectionManager;
import com.cymevio.android.service.messaging.RelayKeyExchangeService;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ContactRepositoryImpl_Factory implements Factory<ContactRepositoryImpl> {
  // The first seven providers are read directly in get, so their objects must be constructible
  // whenever a repository is built.
  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<FileTransferRepository> fileTransferRepositoryProvider;

  private final Provider<FileStagingStorage> fileStagingStorageProvider;

  private final Provider<QueuedMessageRepository> queuedMessageRepositoryProvider;

  private final Provider<FileStorageRepository> fileStorageRepositoryProvider;

  private final Provider<PRVCDatabase> databaseProvider;

  // The last four providers are wrapped in DoubleCheck.lazy rather than read in get. Nothing from
  // them is created while the repository is being built.
  private final Provider<VerificationFailureDedupCleaner> verificationFailureDedupCleanerProvider;

  private final Provider<MessagingConnectionManager> messagingConnectionManagerProvider;

  private final Provider<BilateralHandshakeService> bilateralHandshakeServiceProvider;

  private final Provider<RelayKeyExchangeService> relayKeyExchangeServiceProvider;

  // Only stores the eleven providers; no dependency is resolved until get is called.
  public ContactRepositoryImpl_Factory(Provider<ContactDao> contactDaoProvider,
      Provider<MessageDao> messageDaoProvider,
      Provider<FileTransferRepository> fileTransferRepositoryProvider,
      Provider<FileStagingStorage> fileStagingStorageProvider,
      Provider<QueuedMessageRepository> queuedMessageRepositoryProvider,
      Provider<FileStorageRepository> fileStorageRepositoryProvider,
      Provider<PRVCDatabase> databaseProvider,
      Provider<VerificationFailureDedupCleaner> verificationFailureDedupCleanerProvider,
      Provider<MessagingConnectionManager> messagingConnectionManagerProvider,
      Provider<BilateralHandshakeService> bilateralHandshakeServiceProvider,
      Provider<RelayKeyExchangeService> relayKeyExchangeServiceProvider) {
    this.contactDaoProvider = contactDaoProvider;
    this.messageDaoProvider = messageDaoProvider;
    this.fileTransferRepositoryProvider = fileTransferRepositoryProvider;
    this.fileStagingStorageProvider = fileStagingStorageProvider;
    this.queuedMessageRepositoryProvider = queuedMessageRepositoryProvider;
    this.fileStorageRepositoryProvider = fileStorageRepositoryProvider;
    this.databaseProvider = databaseProvider;
    this.verificationFailureDedupCleanerProvider = verificationFailureDedupCleanerProvider;
    this.messagingConnectionManagerProvider = messagingConnectionManagerProvider;
    this.bilateralHandshakeServiceProvider = bilateralHandshakeServiceProvider;
    this.relayKeyExchangeServiceProvider = relayKeyExchangeServiceProvider;
  }

  @Override
  public ContactRepositoryImpl get() {
    // Each call makes four new Lazy wrappers. A wrapper calls its provider on the first get and
    // then returns that cached object, so repositories from separate calls do not share wrappers.
    // A failure while building one of those four services shows up at its first use, not here.
    // Arguments follow newInstance's parameter order.
    return newInstance(contactDaoProvider.get(), messageDaoProvider.get(), fileTransferRepositoryProvider.get(), fileStagingStorageProvider.get(), queuedMessageRepositoryProvider.get(), fileStorageRepositoryProvider.get(), databaseProvider.get(), DoubleCheck.lazy(verificationFailureDedupCleanerProvider), DoubleCheck.lazy(messagingConnectionManagerProvider), DoubleCheck.lazy(bilateralHandshakeServiceProvider), DoubleCheck.lazy(relayKeyExchangeServiceProvider));
  }

  public static ContactRepositoryImpl_Factory create(Provider<ContactDao> contactDaoProvider,
      Provider<MessageDao> messageDaoProvider,
      Provider<FileTransferRepository> fileTransferRepositoryProvider,
      Provider<FileStagingStorage> fileStagingStorageProvider,
      Provider<QueuedMessageRepository> queuedMessageRepositoryProvider,
      Provider<FileStorageRepository> fileStorageRepositoryProvider,
      Provider<PRVCDatabase> databaseProvider,
      Provider<VerificationFailureDedupCleaner> verificationFailureDedupCleanerProvider,
      Provider<MessagingConnectionManager> messagingConnectionManagerProvider,
      Provider<BilateralHandshakeService> bilateralHandshakeServiceProvider,
      Provider<RelayKeyExchangeService> relayKeyExchangeServiceProvider) {
    // Creates a new factory each time; the providers are stored as given.
    return new ContactRepositoryImpl_Factory(contactDaoProvider, messageDaoProvider, fileTransferRepositoryProvider, fileStagingStorageProvider, queuedMessageRepositoryProvider, fileStorageRepositoryProvider, databaseProvider, verificationFailureDedupCleanerProvider, messagingConnectionManagerProvider, bilateralHandshakeServiceProvider, relayKeyExchangeServiceProvider);
  }

  // Takes the four last services as Lazy values already, so callers who build the repository
  // directly choose when those services are resolved.
  public static ContactRepositoryImpl newInstance(ContactDao contactDao, MessageDao messageDao,
      FileTransferRepository fileTransferRepository, FileStagingStorage fileStagingStorage,
      QueuedMessageRepository queuedMessageRepository,
      FileStorageRepository fileStorageRepository, PRVCDatabase database,
      Lazy<VerificationFailureDedupCleaner> verificationFailureDedupCleaner,
      Lazy<MessagingConnectionManager> messagingConnectionManager,
      Lazy<BilateralHandshakeService> bilateralHandshakeService,
      Lazy<RelayKeyExchangeService> relayKeyExchangeService) {
    return new ContactRepositoryImpl(contactDao, messageDao, fileTransferRepository, fileStagingStorage, queuedMessageRepository, fileStorageRepository, database, verificationFailureDedupCleaner, messagingConnectionManager, bilateralHandshakeService, relayKeyExchangeService);
  }
}
