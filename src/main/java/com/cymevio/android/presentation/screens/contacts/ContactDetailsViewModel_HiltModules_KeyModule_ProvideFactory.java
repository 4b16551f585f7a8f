/*
 * Exposes the constant marker from ContactDetailsViewModel_HiltModules.KeyModule as a Dagger
 * factory that keeps no state, so a single shared instance serves every caller.
 */
package com.cymevio.android.presentation.screens.contacts;

import dagger.internal.Factory;

public final class ContactDetailsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // The primitive true is boxed to Boolean here.
    return provide();
  }

  public static ContactDetailsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // InstanceHolder is initialized on first access, so the instance is created lazily, and class
    // initialization rules ensure it is created only once even under concurrent calls.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ContactDetailsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final ContactDetailsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ContactDetailsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
