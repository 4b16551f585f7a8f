/*
 * Exposes the VerifySeenNonceDao to Dagger by passing the PRVCDatabase from databaseProvider into
 * DatabaseModule's provision method whenever get() runs.
 */
package com.cymevio.android.di;

import com.cymevio.android.data.local.database.PRVCDatabase;
import com.cymevio.android.data.local.database.dao.VerifySeenNonceDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory that takes the VerifySeenNonceDao from the database DatabaseModule provides.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DatabaseModule_ProvideVerifySeenNonceDaoFactory implements Factory<VerifySeenNonceDao> {
  private final Provider<PRVCDatabase> databaseProvider;

  // Stores the provider without calling it, so building the factory does not require the database
  // to exist yet.
  public DatabaseModule_ProvideVerifySeenNonceDaoFactory(Provider<PRVCDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public VerifySeenNonceDao get() {
    return provideVerifySeenNonceDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideVerifySeenNonceDaoFactory create(Provider<PRVCDatabase> databaseProvider) {
    return new DatabaseModule_ProvideVerifySeenNonceDaoFactory(databaseProvider);
  }

  public static VerifySeenNonceDao provideVerifySeenNonceDao(PRVCDatabase database) {
    // DatabaseModule is reached through INSTANCE, and a null result from it makes
    // checkNotNullFromProvides throw instead of returning.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideVerifySeenNonceDao(database));
  }
}
