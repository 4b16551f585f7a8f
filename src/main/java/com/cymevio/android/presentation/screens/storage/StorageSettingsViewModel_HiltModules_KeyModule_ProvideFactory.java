/*
 * Dagger factory for the Boolean entry that KeyModule adds under the StorageSettingsViewModel lazy
 * class key. get and the static provide both forward to KeyModule.provide, which returns true.
 */
package com.cymevio.android.presentation.screens.storage;

import dagger.internal.Factory;

public final class StorageSettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static StorageSettingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return StorageSettingsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: the single stateless instance is created on the first create call and shared
   * after that.
   */
  private static final class InstanceHolder {
    private static final StorageSettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new StorageSettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
