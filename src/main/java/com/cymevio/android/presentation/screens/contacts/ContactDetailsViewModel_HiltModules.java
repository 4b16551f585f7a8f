/*
 * Registers ContactDetailsViewModel in two Dagger maps keyed lazily by its class. KeyModule maps
 * the key to a boolean marker, and BindsModule maps the same key to the view model instance.
 */
package com.cymevio.android.presentation.screens.contacts;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ContactDetailsViewModel_HiltModules {
  private ContactDetailsViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ContactDetailsViewModel.class)
    public static boolean provide() {
      // The value is fixed; only the presence of the key matters.
      return true ;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ContactDetailsViewModel.class)
    public abstract ViewModel binds(ContactDetailsViewModel vm);
  }
}
