/*
 * Builds FileQueueManager from a FileTransferRepository and a FileStagingStorage, resolving both
 * providers each time get is called and passing them to newInstance.
 */
package com.cymevio.android.service.messaging;

import com.cymevio.android.domain.repository.FileStagingStorage;
import com.cymevio.android.domain.repository.FileTransferRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Keeps the two providers unresolved until get, so creating this factory does not create either
 * repository.
 */
public final class FileQueueManager_Factory implements Factory<FileQueueManager> {
  private final Provider<FileTransferRepository> fileTransferRepositoryProvider;

  private final Provider<FileStagingStorage> fileStagingStorageProvider;

  public FileQueueManager_Factory(Provider<FileTransferRepository> fileTransferRepositoryProvider,
      Provider<FileStagingStorage> fileStagingStorageProvider) {
    this.fileTransferRepositoryProvider = fileTransferRepositoryProvider;
    this.fileStagingStorageProvider = fileStagingStorageProvider;
  }

  @Override
  public FileQueueManager get() {
    // The repository is resolved first and the staging storage second, in the constructor's order.
    // Every call returns a new FileQueueManager.
    return newInstance(fileTransferRepositoryProvider.get(), fileStagingStorageProvider.get());
  }

  public static FileQueueManager_Factory create(
      Provider<FileTransferRepository> fileTransferRepositoryProvider,
      Provider<FileStagingStorage> fileStagingStorageProvider) {
    return new FileQueueManager_Factory(fileTransferRepositoryProvider, fileStagingStorageProvider);
  }

  /**
   * Direct construction path that skips provider lookup.
   */
  public static FileQueueManager newInstance(FileTransferRepository fileTransferRepository,
      FileStagingStorage fileStagingStorage) {
    return new FileQueueManager(fileTransferRepository, fileStagingStorage);
  }
}
