/*
 * Dagger factory for the Boolean map entry that KeyModule adds under the SettingsRootViewModel
 * lazy class key. Both get and the static provide delegate to KeyModule.provide.
 */
package com.cymevio.android.presentation.screens.settings;

import dagger.internal.Factory;

public final class SettingsRootViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SettingsRootViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SettingsRootViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: the single stateless factory is built on the first create call and shared after
   * that.
   */
  private static final class InstanceHolder {
    private static final SettingsRootViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SettingsRootViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
