/*
 * Builds ContactDetailsViewModel instances for a Dagger graph from five providers: the saved state
 * handle, the contact and message repositories, and the trust-toggle and code-reset use cases.
 * create wraps the providers once. Each get call then pulls one value from every provider and
 * hands the values to newInstance, which calls the view model constructor with the arguments in
 * the same order.
 */
package com.cymevio.android.presentation.screens.contacts;

import androidx.lifecycle.SavedStateHandle;

import com.cymevio.android.domain.repository.ContactRepository;
import com.cymevio.android.domain.repository.MessageRepository;
import com.cymevio.android.domain.usecase.ResetContactCodeUseCase;
import com.cymevio.android.domain.usecase.ToggleContactTrustUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ContactDetailsViewModel_Factory implements Factory<ContactDetailsViewModel> {
  /**
   * Supplies the SavedStateHandle that is passed first to the view model constructor.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<MessageRepository> messageRepositoryProvider;

  /**
   * Its name lacks the UseCase suffix that the other use-case field has, but it is wired like the
   * rest.
   */
  private final Provider<ToggleContactTrustUseCase> toggleContactTrustProvider;

  private final Provider<ResetContactCodeUseCase> resetContactCodeUseCaseProvider;

  public ContactDetailsViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<ToggleContactTrustUseCase> toggleContactTrustProvider,
      Provider<ResetContactCodeUseCase> resetContactCodeUseCaseProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.toggleContactTrustProvider = toggleContactTrustProvider;
    this.resetContactCodeUseCaseProvider = resetContactCodeUseCaseProvider;
  }

  @Override
  public ContactDetailsViewModel get() {
    // Reads each provider exactly once, in field order. Because all five parameter types differ,
    // the compiler rejects any reordering of the arguments here or in newInstance.
    return newInstance(savedStateHandleProvider.get(), contactRepositoryProvider.get(), messageRepositoryProvider.get(), toggleContactTrustProvider.get(), resetContactCodeUseCaseProvider.get());
  }

  public static ContactDetailsViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<ToggleContactTrustUseCase> toggleContactTrustProvider,
      Provider<ResetContactCodeUseCase> resetContactCodeUseCaseProvider) {
    return new ContactDetailsViewModel_Factory(savedStateHandleProvider, contactRepositoryProvider, messageRepositoryProvider, toggleContactTrustProvider, resetContactCodeUseCaseProvider);
  }

  /**
   * Passes each argument straight through without checks, so a null dependency reaches the view
   * model constructor unchanged.
   */
  public static ContactDetailsViewModel newInstance(SavedStateHandle savedStateHandle,
      ContactRepository contactRepository, MessageRepository messageRepository,
      ToggleContactTrustUseCase toggleContactTrust,
      ResetContactCodeUseCase resetContactCodeUseCase) {
    return new ContactDetailsViewModel(savedStateHandle, contactRepository, messageRepository, toggleContactTrust, resetContactCodeUseCase);
  }
}
