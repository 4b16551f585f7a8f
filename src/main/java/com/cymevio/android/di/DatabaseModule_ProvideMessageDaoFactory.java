/*
 * Supplies a MessageDao to the Dagger graph: get() pulls the database from the injected provider
 * on every call and hands it to DatabaseModule's provideMessageDao. The static create() and
 * provideMessageDao() let the component build the factory or call the provision directly without
 * an instance.
 */
package com.cymevio.android.di;

import com.cymevio.android.data.local.database.PRVCDatabase;
import com.cymevio.android.data.local.database.dao.MessageDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory that takes the MessageDao from the database DatabaseModule provides.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DatabaseModule_ProvideMessageDaoFactory implements Factory<MessageDao> {
  private final Provider<PRVCDatabase> databaseProvider;

  public DatabaseModule_ProvideMessageDaoFactory(Provider<PRVCDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public MessageDao get() {
    return provideMessageDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideMessageDaoFactory create(Provider<PRVCDatabase> databaseProvider) {
    return new DatabaseModule_ProvideMessageDaoFactory(databaseProvider);
  }

  public static MessageDao provideMessageDao(PRVCDatabase database) {
    // A null from the module method becomes a NullPointerException here rather than a null
    // dependency.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideMessageDao(database));
  }
}
