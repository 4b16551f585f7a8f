/*
 * Builds FilesListViewModel instances for a Dagger graph from a single file storage repository
 * provider. create wraps the provider once, and each get call draws a repository from it and
 * passes it to newInstance, which calls the constructor directly.
 */
package com.cymevio.android.presentation.screens.files;

import com.cymevio.android.domain.repository.FileStorageRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FilesListViewModel_Factory implements Factory<FilesListViewModel> {
  private final Provider<FileStorageRepository> fileStorageRepositoryProvider;

  public FilesListViewModel_Factory(
      Provider<FileStorageRepository> fileStorageRepositoryProvider) {
    this.fileStorageRepositoryProvider = fileStorageRepositoryProvider;
  }

  @Override
  public FilesListViewModel get() {
    // A fresh provider lookup happens per view model, so sharing of the repository depends on that
    // provider's scope.
    return newInstance(fileStorageRepositoryProvider.get());
  }

  public static FilesListViewModel_Factory create(
      Provider<FileStorageRepository> fileStorageRepositoryProvider) {
    return new FilesListViewModel_Factory(fileStorageRepositoryProvider);
  }

  public static FilesListViewModel newInstance(FileStorageRepository fileStorageRepository) {
    return new FilesListViewModel(fileStorageRepository);
  }
}
