/*
 * Registers ChatInfoViewModel under its class key in two Dagger map multibindings. BindsModule
 * maps that key to the ChatInfoViewModel instance typed as ViewModel, and KeyModule maps the same
 * key to the constant true.
 */
package com.cymevio.android.presentation.screens.chatinfo;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChatInfoViewModel_HiltModules {
  private ChatInfoViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ChatInfoViewModel.class)
    public abstract ViewModel binds(ChatInfoViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ChatInfoViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
