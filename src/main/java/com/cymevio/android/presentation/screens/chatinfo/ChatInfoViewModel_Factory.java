/*
 * Creates ChatInfoViewModel instances for injection. Six providers, one per constructor argument,
 * are stored when the factory is built. Each get() queries them all and passes the results in
 * constructor order through newInstance to the ChatInfoViewModel constructor. create offers a
 * static route to the factory, while newInstance builds a view model from dependencies already
 * held.
 */
package com.cymevio.android.presentation.screens.chatinfo;

import androidx.lifecycle.SavedStateHandle;

import com.cymevio.android.domain.repository.ContactRepository;
import com.cymevio.android.domain.repository.FileStorageRepository;
import com.cymevio.android.domain.repository.FileTransferRepository;
import com.cymevio.android.domain.repository.MessageRepository;
import com.cymevio.android.domain.usecase.ToggleContactTrustUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Usable wherever a Provider of ChatInfoViewModel is expected; every get() produces a new object.
 */
public final class ChatInfoViewModel_Factory implements Factory<ChatInfoViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<FileStorageRepository> fileStorageRepositoryProvider;

  private final Provider<FileTransferRepository> fileTransferRepositoryProvider;

  /**
   * Supplies a ToggleContactTrustUseCase, which is passed on as the toggleContactTrust argument.
   */
  private final Provider<ToggleContactTrustUseCase> toggleContactTrustProvider;

  public ChatInfoViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<FileStorageRepository> fileStorageRepositoryProvider,
      Provider<FileTransferRepository> fileTransferRepositoryProvider,
      Provider<ToggleContactTrustUseCase> toggleContactTrustProvider) {
    // Only stores providers; none is invoked until get(), so building the factory triggers no
    // dependency creation.
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.fileStorageRepositoryProvider = fileStorageRepositoryProvider;
    this.fileTransferRepositoryProvider = fileTransferRepositoryProvider;
    this.toggleContactTrustProvider = toggleContactTrustProvider;
  }

  @Override
  public ChatInfoViewModel get() {
    // Arguments are evaluated left to right, so providers are queried in this order; an exception
    // from one stops the rest, and no view model is built.
    return newInstance(savedStateHandleProvider.get(), contactRepositoryProvider.get(), messageRepositoryProvider.get(), fileStorageRepositoryProvider.get(), fileTransferRepositoryProvider.get(), toggleContactTrustProvider.get());
  }

  public static ChatInfoViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<FileStorageRepository> fileStorageRepositoryProvider,
      Provider<FileTransferRepository> fileTransferRepositoryProvider,
      Provider<ToggleContactTrustUseCase> toggleContactTrustProvider) {
    return new ChatInfoViewModel_Factory(savedStateHandleProvider, contactRepositoryProvider, messageRepositoryProvider, fileStorageRepositoryProvider, fileTransferRepositoryProvider, toggleContactTrustProvider);
  }

  /**
   * Its parameter list mirrors the ChatInfoViewModel constructor, so a change to that constructor
   * needs matching edits here, in get(), create, the constructor and the fields.
   */
  public static ChatInfoViewModel newInstance(SavedStateHandle savedStateHandle,
      ContactRepository contactRepository, MessageRepository messageRepository,
      FileStorageRepository fileStorageRepository,
      FileTransferRepository fileTransferRepository,
      ToggleContactTrustUseCase toggleContactTrust) {
    return new ChatInfoViewModel(savedStateHandle, contactRepository, messageRepository, fileStorageRepository, fileTransferRepository, toggleContactTrust);
  }
}
