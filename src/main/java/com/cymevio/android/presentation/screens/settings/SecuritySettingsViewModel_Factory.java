/*
 * Builds SecuritySettingsViewModel objects for the dependency graph. The factory keeps three
 * providers, for PasscodeService, PanicPinService and UserPreferencesRepository. Each get call
 * takes one value from each provider in that order and passes all three to newInstance, which
 * calls the ViewModel constructor with the same order.
 */
package com.cymevio.android.presentation.screens.settings;

import com.cymevio.android.domain.repository.UserPreferencesRepository;
import com.cymevio.android.service.security.PanicPinService;
import com.cymevio.android.service.security.PasscodeService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SecuritySettingsViewModel_Factory implements Factory<SecuritySettingsViewModel> {
  private final Provider<PasscodeService> passcodeServiceProvider;

  private final Provider<PanicPinService> panicPinServiceProvider;

  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  /**
   * Stores the three providers without calling any of them, so no service is created when the
   * factory itself is built.
   */
  public SecuritySettingsViewModel_Factory(Provider<PasscodeService> passcodeServiceProvider,
      Provider<PanicPinService> panicPinServiceProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    this.passcodeServiceProvider = passcodeServiceProvider;
    this.panicPinServiceProvider = panicPinServiceProvider;
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
  }

  @Override
  public SecuritySettingsViewModel get() {
    // The providers are called passcode first, then panic PIN, then preferences, which matches the
    // constructor's parameter order. A new ViewModel is returned on every call.
    return newInstance(passcodeServiceProvider.get(), panicPinServiceProvider.get(), userPreferencesRepositoryProvider.get());
  }

  /**
   * A static entry point that does the same as the constructor: it wraps the three providers and
   * resolves nothing until get runs.
   */
  public static SecuritySettingsViewModel_Factory create(
      Provider<PasscodeService> passcodeServiceProvider,
      Provider<PanicPinService> panicPinServiceProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    return new SecuritySettingsViewModel_Factory(passcodeServiceProvider, panicPinServiceProvider, userPreferencesRepositoryProvider);
  }

  public static SecuritySettingsViewModel newInstance(PasscodeService passcodeService,
      PanicPinService panicPinService, UserPreferencesRepository userPreferencesRepository) {
    return new SecuritySettingsViewModel(passcodeService, panicPinService, userPreferencesRepository);
  }
}
