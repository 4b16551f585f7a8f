/*
 * Dagger factory for the Preferences DataStore that DataStoreModule builds from a Context. Dagger
 * calls create() with the component's Context provider. Each get() then reads the Context and
 * passes it to the module method, and any null result is rejected.
 */
package com.cymevio.android.di;

import android.content.Context;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory for the user preferences DataStore of DataStoreModule; every call hands out the
 * one DataStore the Context extension keeps for the file.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DataStoreModule_ProvideUserPreferencesDataStoreFactory implements Factory<DataStore<Preferences>> {
  // Supplies the Context each time get() runs.
  private final Provider<Context> contextProvider;

  public DataStoreModule_ProvideUserPreferencesDataStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DataStore<Preferences> get() {
    // The Context is resolved on each call, so this factory keeps no DataStore of its own.
    return provideUserPreferencesDataStore(contextProvider.get());
  }

  public static DataStoreModule_ProvideUserPreferencesDataStoreFactory create(Provider<Context> contextProvider) {
    return new DataStoreModule_ProvideUserPreferencesDataStoreFactory(contextProvider);
  }

  public static DataStore<Preferences> provideUserPreferencesDataStore(Context context) {
    // Every DataStore lookup passes through this static method, which fails fast if the module
    // returns null.
    return Preconditions.checkNotNullFromProvides(DataStoreModule.INSTANCE.provideUserPreferencesDataStore(context));
  }
}
