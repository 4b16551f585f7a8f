/*
 * Provides QueuedMessageDao instances to Dagger by delegating to DatabaseModule's
 * provideQueuedMessageDao with a PRVCDatabase taken from databaseProvider at call time.
 */
package com.cymevio.android.di;

import com.cymevio.android.data.local.database.PRVCDatabase;
import com.cymevio.android.data.local.database.dao.QueuedMessageDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory that takes the QueuedMessageDao from the database DatabaseModule provides.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DatabaseModule_ProvideQueuedMessageDaoFactory implements Factory<QueuedMessageDao> {
  private final Provider<PRVCDatabase> databaseProvider;

  public DatabaseModule_ProvideQueuedMessageDaoFactory(Provider<PRVCDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public QueuedMessageDao get() {
    // Each call asks the provider again; whether the same database comes back depends on that
    // provider's scope, not on this factory.
    return provideQueuedMessageDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideQueuedMessageDaoFactory create(Provider<PRVCDatabase> databaseProvider) {
    return new DatabaseModule_ProvideQueuedMessageDaoFactory(databaseProvider);
  }

  public static QueuedMessageDao provideQueuedMessageDao(PRVCDatabase database) {
    // checkNotNullFromProvides throws NullPointerException if the module returns null, so a null
    // never leaves this method.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideQueuedMessageDao(database));
  }
}
