/*
 * Dagger factory that builds IdentityRotationToastDedupStoreImpl from a Context, which it takes
 * from its Provider each time get is called.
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
public final class IdentityRotationToastDedupStoreImpl_Factory implements Factory<IdentityRotationToastDedupStoreImpl> {
  private final Provider<Context> contextProvider;

  public IdentityRotationToastDedupStoreImpl_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public IdentityRotationToastDedupStoreImpl get() {
    // Each call returns a new store instance. Any state the store keeps is therefore shared only
    // if it lives outside the instance or the binding is scoped elsewhere.
    return newInstance(contextProvider.get());
  }

  public static IdentityRotationToastDedupStoreImpl_Factory create(
      Provider<Context> contextProvider) {
    return new IdentityRotationToastDedupStoreImpl_Factory(contextProvider);
  }

  public static IdentityRotationToastDedupStoreImpl newInstance(Context context) {
    return new IdentityRotationToastDedupStoreImpl(context);
  }
}
