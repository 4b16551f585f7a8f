/*
 * Builds DataStorageSettingsViewModel objects for the dependency graph. The factory keeps a
 * provider for UserPreferencesRepository and a provider for FileStorageRepository. Each get call
 * takes one value from each provider and hands both to newInstance, which calls the ViewModel
 * constructor with the same argument order.
 */
package com.cymevio.android.presentation.screens.settings;

import com.cymevio.android.domain.repository.FileStorageRepository;
import com.cymevio.android.domain.repository.UserPreferencesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DataStorageSettingsViewModel_Factory implements Factory<DataStorageSettingsViewModel> {
  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  private final Provider<FileStorageRepository> fileStorageRepositoryProvider;

  public DataStorageSettingsViewModel_Factory(
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<FileStorageRepository> fileStorageRepositoryProvider) {
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
    this.fileStorageRepositoryProvider = fileStorageRepositoryProvider;
  }

  @Override
  public DataStorageSettingsViewModel get() {
    // The preferences provider is asked first and the file storage provider second, matching the
    // constructor's order. Swapping them would not compile, because the two types differ. Each
    // call yields a new ViewModel.
    return newInstance(userPreferencesRepositoryProvider.get(), fileStorageRepositoryProvider.get());
  }

  /**
   * Only wraps the two providers and calls neither of them, so no dependency is resolved until get
   * runs.
   */
  public static DataStorageSettingsViewModel_Factory create(
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<FileStorageRepository> fileStorageRepositoryProvider) {
    return new DataStorageSettingsViewModel_Factory(userPreferencesRepositoryProvider, fileStorageRepositoryProvider);
  }

  public static DataStorageSettingsViewModel newInstance(
      UserPreferencesRepository userPreferencesRepository,
      FileStorageRepository fileStorageRepository) {
    return new DataStorageSettingsViewModel(userPreferencesRepository, fileStorageRepository);
  }
}
