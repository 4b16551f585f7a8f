/*
 * Assisted factory type that builds ExpirationSweepWorker from a Context and WorkerParameters
 * given at run time.
 */
package com.cymevio.android.service.messaging;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface ExpirationSweepWorker_AssistedFactory extends WorkerAssistedFactory<ExpirationSweepWorker> {
}
