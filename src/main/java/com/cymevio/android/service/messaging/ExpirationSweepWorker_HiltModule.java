/*
 * Registers the ExpirationSweepWorker assisted factory in a Dagger map of worker factories.
 */
package com.cymevio.android.service.messaging;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface ExpirationSweepWorker_HiltModule {
  /**
   * The key is the worker's fully qualified class name, which the androidx.hilt worker factory
   * uses for lookup. Renaming or moving the class requires updating it.
   */
  @Binds
  @IntoMap
  @StringKey("com.cymevio.android.service.messaging.ExpirationSweepWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      ExpirationSweepWorker_AssistedFactory factory);
}
