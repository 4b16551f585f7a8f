/*
 * Dagger factory that builds FileTransferRepositoryImpl from a QueuedFileDao and a
 * FileStagingStorage, resolving both providers when get is called.
 */
package com.cymevio.android.data.repository;

import com.cymevio.android.data.local.database.dao.QueuedFileDao;
import com.cymevio.android.domain.repository.FileStagingStorage;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class FileTransferRepositoryImpl_Factory implements Factory<FileTransferRepositoryImpl> {
  private final Provider<QueuedFileDao> queuedFileDaoProvider;

  private final Provider<FileStagingStorage> fileStagingStorageProvider;

  public FileTransferRepositoryImpl_Factory(Provider<QueuedFileDao> queuedFileDaoProvider,
      Provider<FileStagingStorage> fileStagingStorageProvider) {
    this.queuedFileDaoProvider = queuedFileDaoProvider;
    this.fileStagingStorageProvider = fileStagingStorageProvider;
  }

  @Override
  public FileTransferRepositoryImpl get() {
    // Both dependencies are fetched on every call and passed in constructor order, DAO first, so
    // each get returns a new repository.
    return newInstance(queuedFileDaoProvider.get(), fileStagingStorageProvider.get());
  }

  public static FileTransferRepositoryImpl_Factory create(
      Provider<QueuedFileDao> queuedFileDaoProvider,
      Provider<FileStagingStorage> fileStagingStorageProvider) {
    // Stores the providers unchanged; nothing is resolved until get.
    return new FileTransferRepositoryImpl_Factory(queuedFileDaoProvider, fileStagingStorageProvider);
  }

  public static FileTransferRepositoryImpl newInstance(QueuedFileDao queuedFileDao,
      FileStagingStorage fileStagingStorage) {
    // Builds the repository directly from dependencies that are already resolved, without going
    // through the providers.
    return new FileTransferRepositoryImpl(queuedFileDao, fileStagingStorage);
  }
}
