/*
 * Dagger factory that returns the CoroutineDispatcher from the DataStoreModule object. Each get()
 * goes straight to the module method.
 */
package com.cymevio.android.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineDispatcher;

/**
 * Dagger factory for the default CoroutineDispatcher of DataStoreModule, which takes no
 * dependencies.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DataStoreModule_ProvideDefaultDispatcherFactory implements Factory<CoroutineDispatcher> {
  @Override
  public CoroutineDispatcher get() {
    // The factory does no caching. Whether the same dispatcher comes back depends on the module.
    return provideDefaultDispatcher();
  }

  public static DataStoreModule_ProvideDefaultDispatcherFactory create() {
    // The single shared factory is held in a nested class, so it is created only on the first
    // create() call.
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineDispatcher provideDefaultDispatcher() {
    // A null dispatcher from the module is rejected with an exception.
    return Preconditions.checkNotNullFromProvides(DataStoreModule.INSTANCE.provideDefaultDispatcher());
  }

  private static final class InstanceHolder {
    private static final DataStoreModule_ProvideDefaultDispatcherFactory INSTANCE = new DataStoreModule_ProvideDefaultDispatcherFactory();
  }
}
