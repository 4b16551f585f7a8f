/*
 * Exposes the KeyModule boolean binding for VoiceRecorderViewModel as a Factory of Boolean. create
 * returns one shared instance, and get boxes the result of KeyModule.provide(), which returns
 * true.
 */
package com.cymevio.android.presentation.screens.chat;

import dagger.internal.Factory;

public final class VoiceRecorderViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static VoiceRecorderViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return VoiceRecorderViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Java initialises this holder only when create first reads INSTANCE, so the single factory
   * object is built lazily without explicit locking.
   */
  private static final class InstanceHolder {
    private static final VoiceRecorderViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new VoiceRecorderViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
