/*
 * Dagger factory that opens PRVCDatabase through DatabaseModule.provideDatabase, using the Context
 * from its provider. The factory itself caches nothing.
 */
package com.cymevio.android.di;

import android.content.Context;

import com.cymevio.android.data.local.database.PRVCDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory for the Room database from DatabaseModule. The component scopes it, so one
 * database is built per process.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DatabaseModule_ProvideDatabaseFactory implements Factory<PRVCDatabase> {
  // Provides the Context from which the database file is opened.
  private final Provider<Context> contextProvider;

  public DatabaseModule_ProvideDatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PRVCDatabase get() {
    // Calling this directly, outside the scoped component, would build another database instance.
    return provideDatabase(contextProvider.get());
  }

  public static DatabaseModule_ProvideDatabaseFactory create(Provider<Context> contextProvider) {
    return new DatabaseModule_ProvideDatabaseFactory(contextProvider);
  }

  public static PRVCDatabase provideDatabase(Context context) {
    // A null result from the module throws rather than being injected.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideDatabase(context));
  }
}
