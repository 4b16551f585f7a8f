/*
 * Builds AccountSettingsViewModel objects for the dependency graph. The constructor stores a
 * provider of UserPreferencesRepository, and each get call takes one repository from that provider
 * and passes it to newInstance, which calls the ViewModel constructor.
 */
package com.cymevio.android.presentation.screens.settings;

import com.cymevio.android.domain.repository.UserPreferencesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AccountSettingsViewModel_Factory implements Factory<AccountSettingsViewModel> {
  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  public AccountSettingsViewModel_Factory(
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
  }

  @Override
  public AccountSettingsViewModel get() {
    // Each call builds a new ViewModel. Whether the repository is shared between ViewModels
    // depends on how the provider is scoped.
    return newInstance(userPreferencesRepositoryProvider.get());
  }

  public static AccountSettingsViewModel_Factory create(
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    return new AccountSettingsViewModel_Factory(userPreferencesRepositoryProvider);
  }

  public static AccountSettingsViewModel newInstance(
      UserPreferencesRepository userPreferencesRepository) {
    return new AccountSettingsViewModel(userPreferencesRepository);
  }
}
