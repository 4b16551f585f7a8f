/*
 * Supplies the KeyModule map value. get boxes what provide returns, and provide forwards to
 * KeyModule.provide, so the value is always true.
 */
package com.cymevio.android.presentation.screens.settings;

import dagger.internal.Factory;

public final class SecuritySettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SecuritySettingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The factory holds no state, so every caller gets one shared instance, built when
    // InstanceHolder is first loaded.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SecuritySettingsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final SecuritySettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SecuritySettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
