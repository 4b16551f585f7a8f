/*
 * Gives Dagger a QueuedFileDao built from the database: each get() resolves the PRVCDatabase
 * through databaseProvider first, then routes it through the static provideQueuedFileDao, so
 * instance and static callers pass the same null check.
 */
package com.cymevio.android.di;

import com.cymevio.android.data.local.database.PRVCDatabase;
import com.cymevio.android.data.local.database.dao.QueuedFileDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory that takes the QueuedFileDao from the database DatabaseModule provides.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DatabaseModule_ProvideQueuedFileDaoFactory implements Factory<QueuedFileDao> {
  // Stored only by the constructor and read again on each get(), so the database is not requested
  // from the provider until a QueuedFileDao is wanted.
  private final Provider<PRVCDatabase> databaseProvider;

  public DatabaseModule_ProvideQueuedFileDaoFactory(Provider<PRVCDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public QueuedFileDao get() {
    return provideQueuedFileDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideQueuedFileDaoFactory create(Provider<PRVCDatabase> databaseProvider) {
    return new DatabaseModule_ProvideQueuedFileDaoFactory(databaseProvider);
  }

  public static QueuedFileDao provideQueuedFileDao(PRVCDatabase database) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideQueuedFileDao(database));
  }
}
