/*
 * Supplies AndroidDeviceRuntimeStateProvider instances to Dagger: each get call asks the stored
 * Context provider for a Context at that moment and passes it to newInstance, which calls the
 * constructor directly.
 */
package com.cymevio.android.service.auditor;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AndroidDeviceRuntimeStateProvider_Factory implements Factory<AndroidDeviceRuntimeStateProvider> {
  private final Provider<Context> contextProvider;

  /**
   * Keeps the provider rather than a Context, so the Context is resolved on each get call and not
   * when the factory is built.
   */
  public AndroidDeviceRuntimeStateProvider_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidDeviceRuntimeStateProvider get() {
    return newInstance(contextProvider.get());
  }

  public static AndroidDeviceRuntimeStateProvider_Factory create(Provider<Context> contextProvider) {
    return new AndroidDeviceRuntimeStateProvider_Factory(contextProvider);
  }

  public static AndroidDeviceRuntimeStateProvider newInstance(Context context) {
    return new AndroidDeviceRuntimeStateProvider(context);
  }
}
