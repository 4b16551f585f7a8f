/*
 * Supplies the true value registered under CallViewModel's class key. get() boxes what provide()
 * returns, and provide() hands off to KeyModule.provide(). create() returns one shared instance
 * from a nested holder class, which is initialized on first access.
 */
package com.cymevio.android.presentation.screens.call;

import dagger.internal.Factory;

public final class CallViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CallViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CallViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this class only when create() first reads INSTANCE, so the instance is
   * built once, lazily.
   */
  private static final class InstanceHolder {
    private static final CallViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CallViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
