/*
 * Dagger factory for the Boolean entry that KeyModule adds under the PartnerFilesViewModel lazy
 * class key. Both get and the static provide return KeyModule.provide, which is always true.
 */
package com.cymevio.android.presentation.screens.storage;

import dagger.internal.Factory;

public final class PartnerFilesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PartnerFilesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PartnerFilesViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: the one stateless factory is created on the first create call and reused after
   * that.
   */
  private static final class InstanceHolder {
    private static final PartnerFilesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PartnerFilesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
