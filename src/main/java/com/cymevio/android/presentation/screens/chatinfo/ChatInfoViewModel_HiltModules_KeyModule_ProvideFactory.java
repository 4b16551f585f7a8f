/*
 * Exposes the KeyModule boolean binding for ChatInfoViewModel as a Factory of Boolean. create
 * returns one shared instance, and get boxes the result of KeyModule.provide(), which returns
 * true.
 */
package com.cymevio.android.presentation.screens.chatinfo;

import dagger.internal.Factory;

public final class ChatInfoViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ChatInfoViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChatInfoViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Java initialises this holder only when create first reads INSTANCE, so the single factory is
   * built lazily without explicit locking.
   */
  private static final class InstanceHolder {
    private static final ChatInfoViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChatInfoViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
