/*
 * Registers VoiceRecorderViewModel under its class key in two Dagger map multibindings.
 * BindsModule maps that key to the VoiceRecorderViewModel instance typed as ViewModel, and
 * KeyModule maps the same key to the constant true.
 */
package com.cymevio.android.presentation.screens.chat;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class VoiceRecorderViewModel_HiltModules {
  private VoiceRecorderViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(VoiceRecorderViewModel.class)
    public abstract ViewModel binds(VoiceRecorderViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(VoiceRecorderViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
