/*
 * Forwards the runtime Context and WorkerParameters to ExpirationSweepWorker_Factory, which adds
 * the injected services.
 */
package com.cymevio.android.service.messaging;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class ExpirationSweepWorker_AssistedFactory_Impl implements ExpirationSweepWorker_AssistedFactory {
  private final ExpirationSweepWorker_Factory delegateFactory;

  ExpirationSweepWorker_AssistedFactory_Impl(ExpirationSweepWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public ExpirationSweepWorker create(Context appContext, WorkerParameters workerParams) {
    // Only the two runtime arguments come from the caller; the delegate resolves the remaining
    // dependencies from its providers on each call.
    return delegateFactory.get(appContext, workerParams);
  }

  public static Provider<ExpirationSweepWorker_AssistedFactory> create(
      ExpirationSweepWorker_Factory delegateFactory) {
    return InstanceFactory.create(new ExpirationSweepWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Same as create but typed as Dagger's own Provider interface. Each call wraps a new
   * implementation object in an InstanceFactory that keeps returning that object.
   */
  public static dagger.internal.Provider<ExpirationSweepWorker_AssistedFactory> createFactoryProvider(
      ExpirationSweepWorker_Factory delegateFactory) {
    return InstanceFactory.create(new ExpirationSweepWorker_AssistedFactory_Impl(delegateFactory));
  }
}
