/*
 * Builds ChatSessionCoordinator instances from four collaborators: the active-chat tracker, the
 * notification cleaner, the message cleanup service and the message expiration provider. The graph
 * stores the four providers through create. Each get resolves them in that order and passes them
 * to the constructor via newInstance, so every call yields a new coordinator.
 */
package com.cymevio.android.service.messaging;

import com.cymevio.android.domain.repository.MessageExpirationProvider;
import com.cymevio.android.domain.repository.NotificationCleaner;
import com.cymevio.android.service.notification.ActiveChatTracker;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChatSessionCoordinator_Factory implements Factory<ChatSessionCoordinator> {
  private final Provider<ActiveChatTracker> activeChatTrackerProvider;

  private final Provider<NotificationCleaner> notificationCleanerProvider;

  private final Provider<MessageCleanupService> messageCleanupServiceProvider;

  /**
   * Named without the usual Provider suffix, but it is still a provider of
   * MessageExpirationProvider, and get calls get() on it like the others.
   */
  private final Provider<MessageExpirationProvider> messageExpirationProvider;

  public ChatSessionCoordinator_Factory(Provider<ActiveChatTracker> activeChatTrackerProvider,
      Provider<NotificationCleaner> notificationCleanerProvider,
      Provider<MessageCleanupService> messageCleanupServiceProvider,
      Provider<MessageExpirationProvider> messageExpirationProvider) {
    this.activeChatTrackerProvider = activeChatTrackerProvider;
    this.notificationCleanerProvider = notificationCleanerProvider;
    this.messageCleanupServiceProvider = messageCleanupServiceProvider;
    this.messageExpirationProvider = messageExpirationProvider;
  }

  @Override
  public ChatSessionCoordinator get() {
    // Resolution order follows the argument list. Changing the constructor's parameters means
    // editing the fields, both constructors, create and newInstance together.
    return newInstance(activeChatTrackerProvider.get(), notificationCleanerProvider.get(), messageCleanupServiceProvider.get(), messageExpirationProvider.get());
  }

  public static ChatSessionCoordinator_Factory create(
      Provider<ActiveChatTracker> activeChatTrackerProvider,
      Provider<NotificationCleaner> notificationCleanerProvider,
      Provider<MessageCleanupService> messageCleanupServiceProvider,
      Provider<MessageExpirationProvider> messageExpirationProvider) {
    return new ChatSessionCoordinator_Factory(activeChatTrackerProvider, notificationCleanerProvider, messageCleanupServiceProvider, messageExpirationProvider);
  }

  /**
   * Used when the caller already holds resolved instances.
   */
  public static ChatSessionCoordinator newInstance(ActiveChatTracker activeChatTracker,
      NotificationCleaner notificationCleaner, MessageCleanupService messageCleanupService,
      MessageExpirationProvider messageExpirationProvider) {
    return new ChatSessionCoordinator(activeChatTracker, notificationCleaner, messageCleanupService, messageExpirationProvider);
  }
}
