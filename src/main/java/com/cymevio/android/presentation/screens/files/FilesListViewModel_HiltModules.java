/*
 * Registers FilesListViewModel in two Dagger maps keyed lazily by its class. KeyModule maps the
 * key to a boolean marker, and BindsModule maps the same key to the view model.
 */
package com.cymevio.android.presentation.screens.files;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FilesListViewModel_HiltModules {
  private FilesListViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(FilesListViewModel.class)
    public static boolean provide() {
      // The value never varies; only the key's presence is meaningful.
      return true ;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(FilesListViewModel.class)
    public abstract ViewModel binds(FilesListViewModel vm);
  }
}
