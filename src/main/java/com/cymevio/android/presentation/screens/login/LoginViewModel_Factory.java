/*
 * Builds LoginViewModel instances for Dagger. Five providers are kept from construction, and each
 * get() resolves every one of them and hands the values, in constructor order, to newInstance,
 * which calls the LoginViewModel constructor. create is a static equivalent of the constructor.
 */
package com.cymevio.android.presentation.screens.login;

import com.cymevio.android.domain.repository.UserRepository;
import com.cymevio.android.service.lifecycle.AppLifecycleObserver;
import com.cymevio.android.service.security.PanicPinService;
import com.cymevio.android.service.security.PasscodeService;
import com.cymevio.android.service.security.SecurityWipeService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoginViewModel_Factory implements Factory<LoginViewModel> {
  private final Provider<PasscodeService> passcodeServiceProvider;

  private final Provider<PanicPinService> panicPinServiceProvider;

  private final Provider<SecurityWipeService> securityWipeServiceProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<AppLifecycleObserver> appLifecycleObserverProvider;

  public LoginViewModel_Factory(Provider<PasscodeService> passcodeServiceProvider,
      Provider<PanicPinService> panicPinServiceProvider,
      Provider<SecurityWipeService> securityWipeServiceProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<AppLifecycleObserver> appLifecycleObserverProvider) {
    // Stores the providers only; none is called until get(), so a missing or failing binding shows
    // up at that point.
    this.passcodeServiceProvider = passcodeServiceProvider;
    this.panicPinServiceProvider = panicPinServiceProvider;
    this.securityWipeServiceProvider = securityWipeServiceProvider;
    this.userRepositoryProvider = userRepositoryProvider;
    this.appLifecycleObserverProvider = appLifecycleObserverProvider;
  }

  @Override
  public LoginViewModel get() {
    // Builds a new LoginViewModel on each call. Providers are asked left to right, passcode
    // service first and lifecycle observer last, and an exception from one skips the rest.
    return newInstance(passcodeServiceProvider.get(), panicPinServiceProvider.get(), securityWipeServiceProvider.get(), userRepositoryProvider.get(), appLifecycleObserverProvider.get());
  }

  public static LoginViewModel_Factory create(
      Provider<PasscodeService> passcodeServiceProvider,
      Provider<PanicPinService> panicPinServiceProvider,
      Provider<SecurityWipeService> securityWipeServiceProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<AppLifecycleObserver> appLifecycleObserverProvider) {
    // Static counterpart of the constructor, passing the five providers through in the same order.
    return new LoginViewModel_Factory(passcodeServiceProvider, panicPinServiceProvider, securityWipeServiceProvider, userRepositoryProvider, appLifecycleObserverProvider);
  }

  public static LoginViewModel newInstance(PasscodeService passcodeService,
      PanicPinService panicPinService, SecurityWipeService securityWipeService,
      UserRepository userRepository, AppLifecycleObserver appLifecycleObserver) {
    // Takes resolved dependencies directly. The five parameter types all differ, so a wrong
    // argument order fails to compile instead of mixing up services.
    return new LoginViewModel(passcodeService, panicPinService, securityWipeService, userRepository, appLifecycleObserver);
  }
}
