/*
 * Builds FileStoreForwardService from six collaborators: the file queue manager, the file transfer
 * repository, the staging storage, the messaging connection manager, the message repository and
 * the contact repository. The graph passes the six providers to create. Every get resolves them in
 * that order and hands them to newInstance, which calls the constructor. Nothing is resolved until
 * get and nothing is cached, so each call produces a new service wired to whatever the providers
 * return at that moment.
 */
package com.cymevio.android.service.messaging;

import com.cymevio.android.domain.repository.ContactRepository;
import com.cymevio.android.domain.repository.FileStagingStorage;
import com.cymevio.android.domain.repository.FileTransferRepository;
import com.cymevio.android.domain.repository.MessageRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FileStoreForwardService_Factory implements Factory<FileStoreForwardService> {
  /**
   * FileQueueManager is itself built from a FileTransferRepository and a FileStagingStorage by its
   * own factory, so the service and its queue manager each receive those two types.
   */
  private final Provider<FileQueueManager> fileQueueManagerProvider;

  private final Provider<FileTransferRepository> fileTransferRepositoryProvider;

  private final Provider<FileStagingStorage> fileStagingStorageProvider;

  private final Provider<MessagingConnectionManager> messagingConnectionManagerProvider;

  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  public FileStoreForwardService_Factory(Provider<FileQueueManager> fileQueueManagerProvider,
      Provider<FileTransferRepository> fileTransferRepositoryProvider,
      Provider<FileStagingStorage> fileStagingStorageProvider,
      Provider<MessagingConnectionManager> messagingConnectionManagerProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider) {
    this.fileQueueManagerProvider = fileQueueManagerProvider;
    this.fileTransferRepositoryProvider = fileTransferRepositoryProvider;
    this.fileStagingStorageProvider = fileStagingStorageProvider;
    this.messagingConnectionManagerProvider = messagingConnectionManagerProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
  }

  @Override
  public FileStoreForwardService get() {
    // The six providers are resolved left to right. If one throws, the later ones are not resolved
    // and no service is built.
    return newInstance(fileQueueManagerProvider.get(), fileTransferRepositoryProvider.get(), fileStagingStorageProvider.get(), messagingConnectionManagerProvider.get(), messageRepositoryProvider.get(), contactRepositoryProvider.get());
  }

  public static FileStoreForwardService_Factory create(
      Provider<FileQueueManager> fileQueueManagerProvider,
      Provider<FileTransferRepository> fileTransferRepositoryProvider,
      Provider<FileStagingStorage> fileStagingStorageProvider,
      Provider<MessagingConnectionManager> messagingConnectionManagerProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider) {
    return new FileStoreForwardService_Factory(fileQueueManagerProvider, fileTransferRepositoryProvider, fileStagingStorageProvider, messagingConnectionManagerProvider, messageRepositoryProvider, contactRepositoryProvider);
  }

  /**
   * Parameter order is positional and must stay in step with the constructor, the fields and
   * create.
   */
  public static FileStoreForwardService newInstance(FileQueueManager fileQueueManager,
      FileTransferRepository fileTransferRepository, FileStagingStorage fileStagingStorage,
      MessagingConnectionManager messagingConnectionManager,
      MessageRepository messageRepository, ContactRepository contactRepository) {
    return new FileStoreForwardService(fileQueueManager, fileTransferRepository, fileStagingStorage, messagingConnectionManager, messageRepository, contactRepository);
  }
}
