/*
 * Declares two Dagger modules under PartnerFilesViewModel's lazy class key. BindsModule puts the
 * view model into a ViewModel map, and KeyModule puts true into a Boolean map under the same key.
 */
package com.cymevio.android.presentation.screens.storage;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PartnerFilesViewModel_HiltModules {
  /**
   * Private constructor: the outer class only groups the two modules and is never instantiated.
   */
  private PartnerFilesViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PartnerFilesViewModel.class)
    public abstract ViewModel binds(PartnerFilesViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PartnerFilesViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
