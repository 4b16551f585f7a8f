/*
 * Builds PasscodeChangeViewModel objects. The factory stores a PasscodeService provider, and each
 * get call takes one service from it and passes that service to newInstance, which calls the
 * ViewModel constructor.
 */
package com.cymevio.android.presentation.screens.settings;

import com.cymevio.android.service.security.PasscodeService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PasscodeChangeViewModel_Factory implements Factory<PasscodeChangeViewModel> {
  private final Provider<PasscodeService> passcodeServiceProvider;

  public PasscodeChangeViewModel_Factory(Provider<PasscodeService> passcodeServiceProvider) {
    this.passcodeServiceProvider = passcodeServiceProvider;
  }

  @Override
  public PasscodeChangeViewModel get() {
    // Each call builds a new ViewModel. Whether the service instance is shared depends on how the
    // provider is scoped.
    return newInstance(passcodeServiceProvider.get());
  }

  public static PasscodeChangeViewModel_Factory create(
      Provider<PasscodeService> passcodeServiceProvider) {
    return new PasscodeChangeViewModel_Factory(passcodeServiceProvider);
  }

  public static PasscodeChangeViewModel newInstance(PasscodeService passcodeService) {
    return new PasscodeChangeViewModel(passcodeService);
  }
}
