/*
 * Hands UserDao out to Dagger: the component either builds this factory through create() and calls
 * get(), which fetches the PRVCDatabase from its provider, or calls the static provideUserDao with
 * a database it already holds; both paths end in DatabaseModule.INSTANCE.
 */
package com.cymevio.android.di;

import com.cymevio.android.data.local.database.PRVCDatabase;
import com.cymevio.android.data.local.database.dao.UserDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory that takes the UserDao from the database DatabaseModule provides.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DatabaseModule_ProvideUserDaoFactory implements Factory<UserDao> {
  private final Provider<PRVCDatabase> databaseProvider;

  public DatabaseModule_ProvideUserDaoFactory(Provider<PRVCDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public UserDao get() {
    return provideUserDao(databaseProvider.get());
  }

  // Builds a new factory on each call; the factory keeps only the provider, never a DAO.
  public static DatabaseModule_ProvideUserDaoFactory create(Provider<PRVCDatabase> databaseProvider) {
    return new DatabaseModule_ProvideUserDaoFactory(databaseProvider);
  }

  public static UserDao provideUserDao(PRVCDatabase database) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideUserDao(database));
  }
}
