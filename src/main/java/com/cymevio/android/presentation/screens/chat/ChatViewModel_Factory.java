/*
 * Creates ChatViewModel instances for dependency injection. One Provider per constructor argument
 * is stored when the factory is built. Each get() asks every provider for a value and hands the
 * twelve results, in constructor order, to newInstance, which calls the ChatViewModel constructor.
 * create is the static entry point for wiring code that holds only providers, while newInstance
 * builds a view model from objects already in hand. Apart from the final provider references the
 * factory keeps no state, so it can be asked for any number of view models. Whether those view
 * models share dependencies rests on each provider's own scoping.
 */
package com.cymevio.android.presentation.screens.chat;

import android.app.Application;

import androidx.lifecycle.SavedStateHandle;

import com.cymevio.android.domain.repository.ContactRepository;
import com.cymevio.android.domain.repository.FileStorageRepository;
import com.cymevio.android.domain.repository.MessageExpirationProvider;
import com.cymevio.android.domain.repository.MessageRepository;
import com.cymevio.android.domain.repository.TransferProgressProvider;
import com.cymevio.android.domain.repository.UserPreferencesRepository;
import com.cymevio.android.service.messaging.ChatSessionCoordinator;
import com.cymevio.android.service.messaging.FileSendQueueManager;
import com.cymevio.android.service.messaging.MessagingConnectionManager;
import com.cymevio.android.service.messaging.MessagingService;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Implements Dagger's Factory, so it can stand wherever a Provider of ChatViewModel is expected,
 * and each call to get() yields a new ChatViewModel object.
 */
public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  /**
   * Queried on every get(), so each view model receives whatever SavedStateHandle the provider
   * returns at that moment rather than one captured here.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<Application> applicationProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<MessagingService> messagingServiceProvider;

  private final Provider<MessagingConnectionManager> messagingConnectionManagerProvider;

  private final Provider<ChatSessionCoordinator> chatSessionCoordinatorProvider;

  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  /**
   * Although the field name ends in Provider, it wraps a MessageExpirationProvider, and get()
   * unwraps it with a second get() call.
   */
  private final Provider<MessageExpirationProvider> messageExpirationProvider;

  /**
   * Holds TransferProgressProvider values, which reach the view model as its activeTransferTracker
   * argument.
   */
  private final Provider<TransferProgressProvider> activeTransferTrackerProvider;

  private final Provider<FileStorageRepository> fileStorageRepositoryProvider;

  private final Provider<FileSendQueueManager> fileSendQueueManagerProvider;

  public ChatViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<Application> applicationProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<MessagingService> messagingServiceProvider,
      Provider<MessagingConnectionManager> messagingConnectionManagerProvider,
      Provider<ChatSessionCoordinator> chatSessionCoordinatorProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<MessageExpirationProvider> messageExpirationProvider,
      Provider<TransferProgressProvider> activeTransferTrackerProvider,
      Provider<FileStorageRepository> fileStorageRepositoryProvider,
      Provider<FileSendQueueManager> fileSendQueueManagerProvider) {
    // The constructor only stores the providers and calls none of them, so building the factory
    // creates no dependencies; their get() is deferred until a view model is requested.
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.applicationProvider = applicationProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.messagingServiceProvider = messagingServiceProvider;
    this.messagingConnectionManagerProvider = messagingConnectionManagerProvider;
    this.chatSessionCoordinatorProvider = chatSessionCoordinatorProvider;
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
    this.messageExpirationProvider = messageExpirationProvider;
    this.activeTransferTrackerProvider = activeTransferTrackerProvider;
    this.fileStorageRepositoryProvider = fileStorageRepositoryProvider;
    this.fileSendQueueManagerProvider = fileSendQueueManagerProvider;
  }

  @Override
  public ChatViewModel get() {
    // Java evaluates these arguments left to right, so the providers are queried in constructor
    // order; if one throws, the later ones are never called and no view model is created.
    return newInstance(savedStateHandleProvider.get(), applicationProvider.get(), contactRepositoryProvider.get(), messageRepositoryProvider.get(), messagingServiceProvider.get(), messagingConnectionManagerProvider.get(), chatSessionCoordinatorProvider.get(), userPreferencesRepositoryProvider.get(), messageExpirationProvider.get(), activeTransferTrackerProvider.get(), fileStorageRepositoryProvider.get(), fileSendQueueManagerProvider.get());
  }

  public static ChatViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<Application> applicationProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<MessagingService> messagingServiceProvider,
      Provider<MessagingConnectionManager> messagingConnectionManagerProvider,
      Provider<ChatSessionCoordinator> chatSessionCoordinatorProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<MessageExpirationProvider> messageExpirationProvider,
      Provider<TransferProgressProvider> activeTransferTrackerProvider,
      Provider<FileStorageRepository> fileStorageRepositoryProvider,
      Provider<FileSendQueueManager> fileSendQueueManagerProvider) {
    // Equivalent to the public constructor, giving wiring code a static way to obtain the factory.
    return new ChatViewModel_Factory(savedStateHandleProvider, applicationProvider, contactRepositoryProvider, messageRepositoryProvider, messagingServiceProvider, messagingConnectionManagerProvider, chatSessionCoordinatorProvider, userPreferencesRepositoryProvider, messageExpirationProvider, activeTransferTrackerProvider, fileStorageRepositoryProvider, fileSendQueueManagerProvider);
  }

  /**
   * Adding, removing or reordering a ChatViewModel constructor parameter needs matching changes
   * here, in get(), create, the constructor and the fields, since all five list the dependencies
   * in the same order.
   */
  public static ChatViewModel newInstance(SavedStateHandle savedStateHandle,
      Application application, ContactRepository contactRepository,
      MessageRepository messageRepository, MessagingService messagingService,
      MessagingConnectionManager messagingConnectionManager,
      ChatSessionCoordinator chatSessionCoordinator,
      UserPreferencesRepository userPreferencesRepository,
      MessageExpirationProvider messageExpirationProvider,
      TransferProgressProvider activeTransferTracker, FileStorageRepository fileStorageRepository,
      FileSendQueueManager fileSendQueueManager) {
    return new ChatViewModel(savedStateHandle, application, contactRepository, messageRepository, messagingService, messagingConnectionManager, chatSessionCoordinator, userPreferencesRepository, messageExpirationProvider, activeTransferTracker, fileStorageRepository, fileSendQueueManager);
  }
}
