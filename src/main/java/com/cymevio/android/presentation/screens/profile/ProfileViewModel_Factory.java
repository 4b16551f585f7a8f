/*
 * Builds ProfileViewModel instances for Dagger. The two stored providers are resolved on every
 * get() call and passed, user repository first, to newInstance, which calls the ProfileViewModel
 * constructor; create mirrors the constructor.
 */
package com.cymevio.android.presentation.screens.profile;

import com.cymevio.android.domain.repository.UserPreferencesRepository;
import com.cymevio.android.domain.repository.UserRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  public ProfileViewModel_Factory(Provider<UserRepository> userRepositoryProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    this.userRepositoryProvider = userRepositoryProvider;
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
  }

  @Override
  public ProfileViewModel get() {
    // Builds a new ProfileViewModel on each call; neither provider is called before this point.
    return newInstance(userRepositoryProvider.get(), userPreferencesRepositoryProvider.get());
  }

  public static ProfileViewModel_Factory create(
      Provider<UserRepository> userRepositoryProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    return new ProfileViewModel_Factory(userRepositoryProvider, userPreferencesRepositoryProvider);
  }

  public static ProfileViewModel newInstance(UserRepository userRepository,
      UserPreferencesRepository userPreferencesRepository) {
    // Builds the view model from values that are already resolved, with no providers involved.
    return new ProfileViewModel(userRepository, userPreferencesRepository);
  }
}
