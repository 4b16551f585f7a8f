/*
 * Builds PartnerFilesViewModel instances for Dagger from five providers: a SavedStateHandle and
 * the message, contact, file storage and file transfer repositories. The constructor only stores
 * the providers, so nothing is resolved until get runs. Each get call asks every provider for a
 * value and passes the values, in that fixed order, to newInstance. newInstance calls the view
 * model constructor directly, so the parameter order here must stay in step with that constructor.
 */
package com.cymevio.android.presentation.screens.storage;

import androidx.lifecycle.SavedStateHandle;

import com.cymevio.android.domain.repository.ContactRepository;
import com.cymevio.android.domain.repository.FileStorageRepository;
import com.cymevio.android.domain.repository.FileTransferRepository;
import com.cymevio.android.domain.repository.MessageRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PartnerFilesViewModel_Factory implements Factory<PartnerFilesViewModel> {
  /**
   * Providers are held instead of values so each get resolves them again. Whether a provider hands
   * back the same object each time depends on its own binding.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<FileStorageRepository> fileStorageRepositoryProvider;

  private final Provider<FileTransferRepository> fileTransferRepositoryProvider;

  public PartnerFilesViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<FileStorageRepository> fileStorageRepositoryProvider,
      Provider<FileTransferRepository> fileTransferRepositoryProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.fileStorageRepositoryProvider = fileStorageRepositoryProvider;
    this.fileTransferRepositoryProvider = fileTransferRepositoryProvider;
  }

  @Override
  public PartnerFilesViewModel get() {
    // Resolves the providers left to right. If one throws, construction stops and no later
    // provider is asked.
    return newInstance(savedStateHandleProvider.get(), messageRepositoryProvider.get(), contactRepositoryProvider.get(), fileStorageRepositoryProvider.get(), fileTransferRepositoryProvider.get());
  }

  public static PartnerFilesViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<FileStorageRepository> fileStorageRepositoryProvider,
      Provider<FileTransferRepository> fileTransferRepositoryProvider) {
    // Makes a new factory on every call; no instance is shared or cached here.
    return new PartnerFilesViewModel_Factory(savedStateHandleProvider, messageRepositoryProvider, contactRepositoryProvider, fileStorageRepositoryProvider, fileTransferRepositoryProvider);
  }

  /**
   * Static path that skips the providers, for callers that already hold all five dependencies.
   */
  public static PartnerFilesViewModel newInstance(SavedStateHandle savedStateHandle,
      MessageRepository messageRepository, ContactRepository contactRepository,
      FileStorageRepository fileStorageRepository, FileTransferRepository fileTransferRepository) {
    return new PartnerFilesViewModel(savedStateHandle, messageRepository, contactRepository, fileStorageRepository, fileTransferRepository);
  }
}
