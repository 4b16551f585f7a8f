/*
 * Dagger factory that builds DatabaseWiperImpl around a PRVCDatabase taken from its Provider.
 */
package com.cymevio.android.data.repository;

import com.cymevio.android.data.local.database.PRVCDatabase;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DatabaseWiperImpl_Factory implements Factory<DatabaseWiperImpl> {
  private final Provider<PRVCDatabase> databaseProvider;

  public DatabaseWiperImpl_Factory(Provider<PRVCDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public DatabaseWiperImpl get() {
    // The database is fetched on each call, so each get returns a new wiper. Whether the wipers
    // share one database depends on that provider.
    return newInstance(databaseProvider.get());
  }

  public static DatabaseWiperImpl_Factory create(Provider<PRVCDatabase> databaseProvider) {
    return new DatabaseWiperImpl_Factory(databaseProvider);
  }

  public static DatabaseWiperImpl newInstance(PRVCDatabase database) {
    return new DatabaseWiperImpl(database);
  }
}
