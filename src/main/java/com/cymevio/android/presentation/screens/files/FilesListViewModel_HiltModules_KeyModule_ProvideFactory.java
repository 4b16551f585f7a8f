/*
 * Exposes the constant marker from FilesListViewModel_HiltModules.KeyModule as a Dagger factory,
 * using one shared instance because it holds no state.
 */
package com.cymevio.android.presentation.screens.files;

import dagger.internal.Factory;

public final class FilesListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static FilesListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder class defers creating the instance until first use, and class initialization
    // guarantees it is created once.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return FilesListViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final FilesListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new FilesListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
