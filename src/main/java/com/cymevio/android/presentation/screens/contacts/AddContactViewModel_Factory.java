/*
 * Builds AddContactViewModel instances for a Dagger graph from two providers, one for the user
 * repository and one for the add-contact use case. create wraps the providers once, then get is
 * called whenever a view model is needed. newInstance is the shared construction step and also
 * accepts already built dependencies.
 */
package com.cymevio.android.presentation.screens.contacts;

import com.cymevio.android.domain.repository.UserRepository;
import com.cymevio.android.domain.usecase.AddContactUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AddContactViewModel_Factory implements Factory<AddContactViewModel> {
  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<AddContactUseCase> addContactUseCaseProvider;

  public AddContactViewModel_Factory(Provider<UserRepository> userRepositoryProvider,
      Provider<AddContactUseCase> addContactUseCaseProvider) {
    this.userRepositoryProvider = userRepositoryProvider;
    this.addContactUseCaseProvider = addContactUseCaseProvider;
  }

  @Override
  public AddContactViewModel get() {
    // Each call asks both providers anew, so whether two view models share these dependencies
    // depends on how the providers are scoped.
    return newInstance(userRepositoryProvider.get(), addContactUseCaseProvider.get());
  }

  public static AddContactViewModel_Factory create(
      Provider<UserRepository> userRepositoryProvider,
      Provider<AddContactUseCase> addContactUseCaseProvider) {
    return new AddContactViewModel_Factory(userRepositoryProvider, addContactUseCaseProvider);
  }

  public static AddContactViewModel newInstance(UserRepository userRepository,
      AddContactUseCase addContactUseCase) {
    return new AddContactViewModel(userRepository, addContactUseCase);
  }
}
