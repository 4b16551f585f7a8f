/*
 * Registers AddContactViewModel in two Dagger maps keyed lazily by its class. BindsModule maps the
 * key to the view model itself, and KeyModule maps the same key to a boolean marker.
 */
package com.cymevio.android.presentation.screens.contacts;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AddContactViewModel_HiltModules {
  private AddContactViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AddContactViewModel.class)
    public abstract ViewModel binds(AddContactViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AddContactViewModel.class)
    public static boolean provide() {
      // Only the key's presence carries meaning, so the value is a constant.
      return true ;
    }
  }
}
