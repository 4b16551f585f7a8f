/*
 * Produces FileSendQueueManager objects from a MessagingService and a TransferProgressProvider,
 * both taken from providers at get time.
 */
package com.cymevio.android.service.messaging;

import com.cymevio.android.domain.repository.TransferProgressProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FileSendQueueManager_Factory implements Factory<FileSendQueueManager> {
  private final Provider<MessagingService> messagingServiceProvider;

  /**
   * Typed as TransferProgressProvider, so the manager receives whatever object the graph binds to
   * that type, even though the names here say tracker.
   */
  private final Provider<TransferProgressProvider> transferTrackerProvider;

  public FileSendQueueManager_Factory(Provider<MessagingService> messagingServiceProvider,
      Provider<TransferProgressProvider> transferTrackerProvider) {
    this.messagingServiceProvider = messagingServiceProvider;
    this.transferTrackerProvider = transferTrackerProvider;
  }

  @Override
  public FileSendQueueManager get() {
    // Each call resolves the messaging service, then the progress provider, and builds a new
    // manager.
    return newInstance(messagingServiceProvider.get(), transferTrackerProvider.get());
  }

  public static FileSendQueueManager_Factory create(
      Provider<MessagingService> messagingServiceProvider,
      Provider<TransferProgressProvider> transferTrackerProvider) {
    return new FileSendQueueManager_Factory(messagingServiceProvider, transferTrackerProvider);
  }

  public static FileSendQueueManager newInstance(MessagingService messagingService,
      TransferProgressProvider transferTracker) {
    return new FileSendQueueManager(messagingService, transferTracker);
  }
}
