/*
 * Dagger factory that builds PeerIdGeneratorImpl from a Context and a CryptoKeyProvider, fetching
 * both from their Providers when get is called.
 */
package com.cymevio.android.data.remote.signaling;

import android.content.Context;

import com.cymevio.android.domain.repository.CryptoKeyProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class PeerIdGeneratorImpl_Factory implements Factory<PeerIdGeneratorImpl> {
  private final Provider<Context> contextProvider;

  private final Provider<CryptoKeyProvider> cryptoKeyProvider;

  public PeerIdGeneratorImpl_Factory(Provider<Context> contextProvider,
      Provider<CryptoKeyProvider> cryptoKeyProvider) {
    this.contextProvider = contextProvider;
    this.cryptoKeyProvider = cryptoKeyProvider;
  }

  @Override
  public PeerIdGeneratorImpl get() {
    // Both providers are read on every call, so each get yields a new generator. Whether the
    // Context and key provider are shared between generators depends on how their providers are
    // scoped.
    return newInstance(contextProvider.get(), cryptoKeyProvider.get());
  }

  public static PeerIdGeneratorImpl_Factory create(Provider<Context> contextProvider,
      Provider<CryptoKeyProvider> cryptoKeyProvider) {
    return new PeerIdGeneratorImpl_Factory(contextProvider, cryptoKeyProvider);
  }

  // Builds the generator directly from dependencies that are already resolved, without going
  // through any Provider.
  public static PeerIdGeneratorImpl newInstance(Context context, CryptoKeyProvider cryptoKeyProvider) {
    return new PeerIdGeneratorImpl(context, cryptoKeyProvider);
  }
}
