/*
 * Builds HomeViewModel instances for Dagger. The twelve dependency providers are stored once, at
 * construction. Each get() call pulls one value from every provider and passes them, in
 * constructor order, to newInstance, which calls the HomeViewModel constructor. create is a static
 * equivalent of the constructor, and the final fields let one factory serve repeated get() calls.
 */
package com.cymevio.android.presentation.screens.home;

import com.cymevio.android.domain.repository.CodeRotationProvider;
import com.cymevio.android.domain.repository.ContactRepository;
import com.cymevio.android.domain.repository.MessageExpirationProvider;
import com.cymevio.android.domain.repository.MessageRepository;
import com.cymevio.android.domain.repository.NetworkHealthProvider;
import com.cymevio.android.domain.repository.PeerPresenceRepository;
import com.cymevio.android.domain.repository.SignalingStateProvider;
import com.cymevio.android.domain.repository.UserRepository;
import com.cymevio.android.domain.usecase.AddContactUseCase;
import com.cymevio.android.domain.usecase.ResetContactCodeUseCase;
import com.cymevio.android.presentation.state.IdentityRotationToastSource;
import com.cymevio.android.util.NetworkStatusProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Implements Dagger's Factory, so callers get a HomeViewModel through get() instead of calling its
 * constructor directly.
 */
public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  /**
   * Each field holds a provider, not a resolved value, so nothing is resolved until get() runs.
   * The fields follow the order of the HomeViewModel constructor parameters.
   */
  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<SignalingStateProvider> signalingStateProvider;

  private final Provider<PeerPresenceRepository> peerPresenceRepositoryProvider;

  private final Provider<NetworkStatusProvider> networkStatusProvider;

  private final Provider<NetworkHealthProvider> networkHealthProvider;

  private final Provider<AddContactUseCase> addContactUseCaseProvider;

  private final Provider<ResetContactCodeUseCase> resetContactCodeUseCaseProvider;

  private final Provider<IdentityRotationToastSource> identityRotationToastSourceProvider;

  private final Provider<CodeRotationProvider> codeRotationProvider;

  private final Provider<MessageExpirationProvider> messageExpirationProvider;

  /**
   * Stores the providers without calling any of them, so a missing or failing binding only shows
   * up when get() runs.
   */
  public HomeViewModel_Factory(Provider<ContactRepository> contactRepositoryProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<SignalingStateProvider> signalingStateProvider,
      Provider<PeerPresenceRepository> peerPresenceRepositoryProvider,
      Provider<NetworkStatusProvider> networkStatusProvider,
      Provider<NetworkHealthProvider> networkHealthProvider,
      Provider<AddContactUseCase> addContactUseCaseProvider,
      Provider<ResetContactCodeUseCase> resetContactCodeUseCaseProvider,
      Provider<IdentityRotationToastSource> identityRotationToastSourceProvider,
      Provider<CodeRotationProvider> codeRotationProvider,
      Provider<MessageExpirationProvider> messageExpirationProvider) {
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.userRepositoryProvider = userRepositoryProvider;
    this.signalingStateProvider = signalingStateProvider;
    this.peerPresenceRepositoryProvider = peerPresenceRepositoryProvider;
    this.networkStatusProvider = networkStatusProvider;
    this.networkHealthProvider = networkHealthProvider;
    this.addContactUseCaseProvider = addContactUseCaseProvider;
    this.resetContactCodeUseCaseProvider = resetContactCodeUseCaseProvider;
    this.identityRotationToastSourceProvider = identityRotationToastSourceProvider;
    this.codeRotationProvider = codeRotationProvider;
    this.messageExpirationProvider = messageExpirationProvider;
  }

  @Override
  public HomeViewModel get() {
    // Every call resolves all twelve providers again and builds a new HomeViewModel. Whether the
    // dependencies are shared between view models depends on how each provider is bound. Arguments
    // are evaluated left to right, contact repository first and message expiration last, and an
    // exception from one provider stops the rest.
    return newInstance(contactRepositoryProvider.get(), messageRepositoryProvider.get(), userRepositoryProvider.get(), signalingStateProvider.get(), peerPresenceRepositoryProvider.get(), networkStatusProvider.get(), networkHealthProvider.get(), addContactUseCaseProvider.get(), resetContactCodeUseCaseProvider.get(), identityRotationToastSourceProvider.get(), codeRotationProvider.get(), messageExpirationProvider.get());
  }

  /**
   * Static counterpart of the constructor, passing the same twelve providers through unchanged and
   * in the same order.
   */
  public static HomeViewModel_Factory create(
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<SignalingStateProvider> signalingStateProvider,
      Provider<PeerPresenceRepository> peerPresenceRepositoryProvider,
      Provider<NetworkStatusProvider> networkStatusProvider,
      Provider<NetworkHealthProvider> networkHealthProvider,
      Provider<AddContactUseCase> addContactUseCaseProvider,
      Provider<ResetContactCodeUseCase> resetContactCodeUseCaseProvider,
      Provider<IdentityRotationToastSource> identityRotationToastSourceProvider,
      Provider<CodeRotationProvider> codeRotationProvider,
      Provider<MessageExpirationProvider> messageExpirationProvider) {
    return new HomeViewModel_Factory(contactRepositoryProvider, messageRepositoryProvider, userRepositoryProvider, signalingStateProvider, peerPresenceRepositoryProvider, networkStatusProvider, networkHealthProvider, addContactUseCaseProvider, resetContactCodeUseCaseProvider, identityRotationToastSourceProvider, codeRotationProvider, messageExpirationProvider);
  }

  /**
   * Builds a view model from dependencies that are already resolved, with no providers involved.
   * get() goes through here, so a change to the HomeViewModel parameter list needs edits here, in
   * get() and in the provider fields.
   */
  public static HomeViewModel newInstance(ContactRepository contactRepository,
      MessageRepository messageRepository, UserRepository userRepository,
      SignalingStateProvider signalingStateProvider,
      PeerPresenceRepository peerPresenceRepository, NetworkStatusProvider networkStatusProvider,
      NetworkHealthProvider networkHealthProvider, AddContactUseCase addContactUseCase,
      ResetContactCodeUseCase resetContactCodeUseCase,
      IdentityRotationToastSource identityRotationToastSource,
      CodeRotationProvider codeRotationProvider,
      MessageExpirationProvider messageExpirationProvider) {
    // Argument order must match the HomeViewModel constructor. All twelve parameter types differ,
    // so a wrong order fails to compile instead of silently swapping values.
    return new HomeViewModel(contactRepository, messageRepository, userRepository, signalingStateProvider, peerPresenceRepository, networkStatusProvider, networkHealthProvider, addContactUseCase, resetContactCodeUseCase, identityRotationToastSource, codeRotationProvider, messageExpirationProvider);
  }
}
