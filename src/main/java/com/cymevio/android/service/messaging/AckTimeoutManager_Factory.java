/*
 * Creates AckTimeoutManager instances from a coroutine scope and a StoreForwardService, both
 * pulled from providers only when get is called.
 */
package com.cymevio.android.service.messaging;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class AckTimeoutManager_Factory implements Factory<AckTimeoutManager> {
  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<StoreForwardService> storeForwardServiceProvider;

  public AckTimeoutManager_Factory(Provider<CoroutineScope> scopeProvider,
      Provider<StoreForwardService> storeForwardServiceProvider) {
    this.scopeProvider = scopeProvider;
    this.storeForwardServiceProvider = storeForwardServiceProvider;
  }

  @Override
  public AckTimeoutManager get() {
    // The scope is resolved before the store-forward service, matching the constructor's parameter
    // order. Each call returns a new AckTimeoutManager built by newInstance.
    return newInstance(scopeProvider.get(), storeForwardServiceProvider.get());
  }

  public static AckTimeoutManager_Factory create(Provider<CoroutineScope> scopeProvider,
      Provider<StoreForwardService> storeForwardServiceProvider) {
    return new AckTimeoutManager_Factory(scopeProvider, storeForwardServiceProvider);
  }

  /**
   * Direct construction path for callers that already hold both dependencies.
   */
  public static AckTimeoutManager newInstance(CoroutineScope scope,
      StoreForwardService storeForwardService) {
    return new AckTimeoutManager(scope, storeForwardService);
  }
}
