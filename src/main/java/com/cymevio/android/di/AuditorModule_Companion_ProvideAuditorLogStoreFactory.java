/*
 * Dagger factory that builds a FileBackedAuditorLogStore from AuditorModule's companion provider.
 * Each get() reads the Context from its provider and calls the module method, so any caching comes
 * from the component's scoping and not from this factory.
 */
package com.cymevio.android.di;

import android.content.Context;

import com.cymevio.android.service.auditor.FileBackedAuditorLogStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory for AuditorModule.Companion.provideAuditorLogStore, which takes the application
 * Context.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AuditorModule_Companion_ProvideAuditorLogStoreFactory implements Factory<FileBackedAuditorLogStore> {
  // The Context is read on each get(), not at construction.
  private final Provider<Context> contextProvider;

  public AuditorModule_Companion_ProvideAuditorLogStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FileBackedAuditorLogStore get() {
    return provideAuditorLogStore(contextProvider.get());
  }

  public static AuditorModule_Companion_ProvideAuditorLogStoreFactory create(
      Provider<Context> contextProvider) {
    // Each call returns a new factory bound to the given Context provider.
    return new AuditorModule_Companion_ProvideAuditorLogStoreFactory(contextProvider);
  }

  public static FileBackedAuditorLogStore provideAuditorLogStore(Context context) {
    // A null result from the module method throws instead of being injected.
    return Preconditions.checkNotNullFromProvides(AuditorModule.Companion.provideAuditorLogStore(context));
  }
}
