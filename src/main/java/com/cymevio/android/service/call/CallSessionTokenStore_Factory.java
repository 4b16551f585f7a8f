/*
 * Produces CallSessionTokenStore objects for Dagger by keeping a provider of PeerIdGenerator. On
 * each get(), it passes a newly requested generator to the store's constructor, and newInstance
 * does the same with a generator the caller already has.
 */
package com.cymevio.android.service.call;

import com.cymevio.android.domain.signaling.PeerIdGenerator;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class CallSessionTokenStore_Factory implements Factory<CallSessionTokenStore> {
  private final Provider<PeerIdGenerator> peerIdGeneratorProvider;

  public CallSessionTokenStore_Factory(Provider<PeerIdGenerator> peerIdGeneratorProvider) {
    this.peerIdGeneratorProvider = peerIdGeneratorProvider;
  }

  @Override
  public CallSessionTokenStore get() {
    // Each call builds a new store, so two get() calls give two stores, whatever the provider
    // returns.
    return newInstance(peerIdGeneratorProvider.get());
  }

  public static CallSessionTokenStore_Factory create(
      Provider<PeerIdGenerator> peerIdGeneratorProvider) {
    return new CallSessionTokenStore_Factory(peerIdGeneratorProvider);
  }

  public static CallSessionTokenStore newInstance(PeerIdGenerator peerIdGenerator) {
    return new CallSessionTokenStore(peerIdGenerator);
  }
}
