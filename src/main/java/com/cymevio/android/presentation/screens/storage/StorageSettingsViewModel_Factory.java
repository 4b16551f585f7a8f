/*
 * Builds StorageSettingsViewModel instances for Dagger from providers of the message, file storage
 * and file transfer repositories and the file staging storage. The constructor only stores the
 * providers. Each get call resolves all four and hands them in that order to newInstance, which
 * calls the view model constructor directly. Unlike the partner files factory, no SavedStateHandle
 * is passed.
 */
package com.cymevio.android.presentation.screens.storage;

import com.cymevio.android.domain.repository.FileStagingStorage;
import com.cymevio.android.domain.repository.FileStorageRepository;
import com.cymevio.android.domain.repository.FileTransferRepository;
import com.cymevio.android.domain.repository.MessageRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StorageSettingsViewModel_Factory implements Factory<StorageSettingsViewModel> {
  /**
   * Providers are resolved only inside get, so building the factory asks none of them for a value.
   */
  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<FileStorageRepository> fileStorageRepositoryProvider;

  private final Provider<FileTransferRepository> fileTransferRepositoryProvider;

  private final Provider<FileStagingStorage> fileStagingStorageProvider;

  public StorageSettingsViewModel_Factory(
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<FileStorageRepository> fileStorageRepositoryProvider,
      Provider<FileTransferRepository> fileTransferRepositoryProvider,
      Provider<FileStagingStorage> fileStagingStorageProvider) {
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.fileStorageRepositoryProvider = fileStorageRepositoryProvider;
    this.fileTransferRepositoryProvider = fileTransferRepositoryProvider;
    this.fileStagingStorageProvider = fileStagingStorageProvider;
  }

  @Override
  public StorageSettingsViewModel get() {
    // Every call resolves each provider again and returns a new view model; a provider that throws
    // stops the ones after it.
    return newInstance(messageRepositoryProvider.get(), fileStorageRepositoryProvider.get(), fileTransferRepositoryProvider.get(), fileStagingStorageProvider.get());
  }

  /**
   * Returns a new factory on each call; nothing is cached.
   */
  public static StorageSettingsViewModel_Factory create(
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<FileStorageRepository> fileStorageRepositoryProvider,
      Provider<FileTransferRepository> fileTransferRepositoryProvider,
      Provider<FileStagingStorage> fileStagingStorageProvider) {
    return new StorageSettingsViewModel_Factory(messageRepositoryProvider, fileStorageRepositoryProvider, fileTransferRepositoryProvider, fileStagingStorageProvider);
  }

  /**
   * Lets callers that already hold the four dependencies build the view model without providers;
   * the argument order matches the constructor.
   */
  public static StorageSettingsViewModel newInstance(MessageRepository messageRepository,
      FileStorageRepository fileStorageRepository, FileTransferRepository fileTransferRepository,
      FileStagingStorage fileStagingStorage) {
    return new StorageSettingsViewModel(messageRepository, fileStorageRepository, fileTransferRepository, fileStagingStorage);
  }
}
