/*
 * Builds MainViewModel for Dagger from a single CallManager provider. get() resolves the provider
 * on each call and passes the result to newInstance, which runs the constructor; create() wraps
 * the provider.
 */
package com.cymevio.android.presentation;

import com.cymevio.android.service.call.CallManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  private final Provider<CallManager> callManagerProvider;

  public MainViewModel_Factory(Provider<CallManager> callManagerProvider) {
    this.callManagerProvider = callManagerProvider;
  }

  @Override
  public MainViewModel get() {
    return newInstance(callManagerProvider.get());
  }

  public static MainViewModel_Factory create(Provider<CallManager> callManagerProvider) {
    return new MainViewModel_Factory(callManagerProvider);
  }

  public static MainViewModel newInstance(CallManager callManager) {
    return new MainViewModel(callManager);
  }
}
