/*
 * Dagger factory that builds FailedMessageBannerCoalescer from a CoroutineScope provider and a
 * message status updates provider. The constructor only stores the two providers. Each get
 * resolves both, scope first, and passes them to newInstance, which calls the coalescer
 * constructor directly.
 */
package com.cymevio.android.presentation.state;

import com.cymevio.android.domain.repository.MessageStatusUpdatesProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class FailedMessageBannerCoalescer_Factory implements Factory<FailedMessageBannerCoalescer> {
  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<MessageStatusUpdatesProvider> statusProvider;

  public FailedMessageBannerCoalescer_Factory(Provider<CoroutineScope> scopeProvider,
      Provider<MessageStatusUpdatesProvider> statusProvider) {
    this.scopeProvider = scopeProvider;
    this.statusProvider = statusProvider;
  }

  @Override
  public FailedMessageBannerCoalescer get() {
    // Every call resolves both providers again and returns a new coalescer. Single use depends on
    // how the binding is scoped elsewhere.
    return newInstance(scopeProvider.get(), statusProvider.get());
  }

  public static FailedMessageBannerCoalescer_Factory create(Provider<CoroutineScope> scopeProvider,
      Provider<MessageStatusUpdatesProvider> statusProvider) {
    return new FailedMessageBannerCoalescer_Factory(scopeProvider, statusProvider);
  }

  public static FailedMessageBannerCoalescer newInstance(CoroutineScope scope,
      MessageStatusUpdatesProvider statusProvider) {
    return new FailedMessageBannerCoalescer(scope, statusProvider);
  }
}
