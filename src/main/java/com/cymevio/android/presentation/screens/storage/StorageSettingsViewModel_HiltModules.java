/*
 * Declares two Dagger modules under StorageSettingsViewModel's lazy class key. BindsModule maps
 * that key to the view model in a ViewModel map, and KeyModule maps the same key to true in a
 * Boolean map.
 */
package com.cymevio.android.presentation.screens.storage;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class StorageSettingsViewModel_HiltModules {
  /**
   * Private constructor: the outer class only groups the two nested modules.
   */
  private StorageSettingsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(StorageSettingsViewModel.class)
    public abstract ViewModel binds(StorageSettingsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(StorageSettingsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
