/*
 * Registers SettingsRootViewModel in two Dagger multibound maps keyed by its class. BindsModule
 * maps the key to the injected instance, typed as ViewModel, and KeyModule maps the same key to
 * true.
 */
package com.cymevio.android.presentation.screens.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SettingsRootViewModel_HiltModules {
  /**
   * The constructor is private because the outer class only groups the two nested modules.
   */
  private SettingsRootViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SettingsRootViewModel.class)
    public abstract ViewModel binds(SettingsRootViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SettingsRootViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
