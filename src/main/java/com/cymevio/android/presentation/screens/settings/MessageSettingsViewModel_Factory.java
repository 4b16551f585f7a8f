/*
 * Builds MessageSettingsViewModel objects for the dependency graph. The factory keeps providers
 * for UserPreferencesRepository and MessageCleanupService. Each get call takes one value from each
 * provider and passes them to newInstance, which calls the ViewModel constructor with preferences
 * first and the cleanup service second.
 */
package com.cymevio.android.presentation.screens.settings;

import com.cymevio.android.domain.repository.UserPreferencesRepository;
import com.cymevio.android.service.messaging.MessageCleanupService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MessageSettingsViewModel_Factory implements Factory<MessageSettingsViewModel> {
  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  private final Provider<MessageCleanupService> messageCleanupServiceProvider;

  public MessageSettingsViewModel_Factory(
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<MessageCleanupService> messageCleanupServiceProvider) {
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
    this.messageCleanupServiceProvider = messageCleanupServiceProvider;
  }

  @Override
  public MessageSettingsViewModel get() {
    // The providers are asked in constructor order on every call. A new ViewModel comes back each
    // time, even if a provider returns a shared service.
    return newInstance(userPreferencesRepositoryProvider.get(), messageCleanupServiceProvider.get());
  }

  /**
   * Stores the providers without calling them, so neither dependency is created until get runs.
   */
  public static MessageSettingsViewModel_Factory create(
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<MessageCleanupService> messageCleanupServiceProvider) {
    return new MessageSettingsViewModel_Factory(userPreferencesRepositoryProvider, messageCleanupServiceProvider);
  }

  public static MessageSettingsViewModel newInstance(
      UserPreferencesRepository userPreferencesRepository,
      MessageCleanupService messageCleanupService) {
    return new MessageSettingsViewModel(userPreferencesRepository, messageCleanupService);
  }
}
