/*
 * Builds ExpirationSweepWorker by combining two arguments supplied at run time, the app context
 * and the worker parameters, with two injected services taken from providers.
 */
package com.cymevio.android.service.messaging;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.cymevio.android.domain.repository.ReplayNonceRepository;

import javax.inject.Provider;

/**
 * Does not implement Factory, because get needs runtime arguments that the graph cannot supply;
 * the assisted factory implementation calls it instead.
 */
public final class ExpirationSweepWorker_Factory {
  private final Provider<MessageExpirationService> messageExpirationServiceProvider;

  private final Provider<ReplayNonceRepository> replayNonceRepositoryProvider;

  public ExpirationSweepWorker_Factory(
      Provider<MessageExpirationService> messageExpirationServiceProvider,
      Provider<ReplayNonceRepository> replayNonceRepositoryProvider) {
    this.messageExpirationServiceProvider = messageExpirationServiceProvider;
    this.replayNonceRepositoryProvider = replayNonceRepositoryProvider;
  }

  public ExpirationSweepWorker get(Context appContext, WorkerParameters workerParams) {
    // The caller's context and parameters go first, then the expiration service and the replay
    // nonce repository are resolved in that order. A new worker is built on every call.
    return newInstance(appContext, workerParams, messageExpirationServiceProvider.get(), replayNonceRepositoryProvider.get());
  }

  public static ExpirationSweepWorker_Factory create(
      Provider<MessageExpirationService> messageExpirationServiceProvider,
      Provider<ReplayNonceRepository> replayNonceRepositoryProvider) {
    return new ExpirationSweepWorker_Factory(messageExpirationServiceProvider, replayNonceRepositoryProvider);
  }

  public static ExpirationSweepWorker newInstance(Context appContext, WorkerParameters workerParams,
      MessageExpirationService messageExpirationService,
      ReplayNonceRepository replayNonceRepository) {
    return new ExpirationSweepWorker(appContext, workerParams, messageExpirationService, replayNonceRepository);
  }
}
