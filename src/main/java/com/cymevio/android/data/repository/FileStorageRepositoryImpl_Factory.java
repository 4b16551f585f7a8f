/*
 * Dagger factory that builds FileStorageRepositoryImpl from a Context supplied by a Provider.
 */
package com.cymevio.android.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class FileStorageRepositoryImpl_Factory implements Factory<FileStorageRepositoryImpl> {
  private final Provider<Context> contextProvider;

  public FileStorageRepositoryImpl_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FileStorageRepositoryImpl get() {
    // Each call fetches the Context and returns a new repository. Nothing is cached in this
    // factory, so any sharing comes from how the binding is scoped.
    return newInstance(contextProvider.get());
  }

  public static FileStorageRepositoryImpl_Factory create(Provider<Context> contextProvider) {
    return new FileStorageRepositoryImpl_Factory(contextProvider);
  }

  public static FileStorageRepositoryImpl newInstance(Context context) {
    return new FileStorageRepositoryImpl(context);
  }
}
