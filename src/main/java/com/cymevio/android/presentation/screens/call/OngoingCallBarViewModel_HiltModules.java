/*
 * Registers OngoingCallBarViewModel in two class-keyed multibinding maps. BindsModule exposes the
 * instance as a ViewModel, and KeyModule maps the same key to true. Private constructors keep the
 * holder and both modules from being instantiated.
 */
package com.cymevio.android.presentation.screens.call;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class OngoingCallBarViewModel_HiltModules {
  private OngoingCallBarViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(OngoingCallBarViewModel.class)
    public abstract ViewModel binds(OngoingCallBarViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(OngoingCallBarViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
