/*
 * Supplies the true value registered under OngoingCallBarViewModel's class key. get() boxes the
 * result of provide(), which hands off to KeyModule.provide(). create() returns a single shared
 * instance held in a nested class that is initialized on first access.
 */
package com.cymevio.android.presentation.screens.call;

import dagger.internal.Factory;

public final class OngoingCallBarViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static OngoingCallBarViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return OngoingCallBarViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Initialized only when create() first reads INSTANCE, so one instance is built lazily.
   */
  private static final class InstanceHolder {
    private static final OngoingCallBarViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new OngoingCallBarViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
