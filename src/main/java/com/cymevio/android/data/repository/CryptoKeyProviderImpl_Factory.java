/*
 * Dagger factory that builds CryptoKeyProviderImpl from a KeystoreManager, which it takes from its
 * Provider each time get is called.
 */
package com.cymevio.android.data.repository;

import com.cymevio.android.data.local.keystore.KeystoreManager;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CryptoKeyProviderImpl_Factory implements Factory<CryptoKeyProviderImpl> {
  private final Provider<KeystoreManager> keystoreManagerProvider;

  public CryptoKeyProviderImpl_Factory(Provider<KeystoreManager> keystoreManagerProvider) {
    this.keystoreManagerProvider = keystoreManagerProvider;
  }

  @Override
  public CryptoKeyProviderImpl get() {
    // The keystore manager is fetched on every call, so each provider built here may get its own
    // manager or a shared one, depending on how that binding is scoped.
    return newInstance(keystoreManagerProvider.get());
  }

  public static CryptoKeyProviderImpl_Factory create(
      Provider<KeystoreManager> keystoreManagerProvider) {
    return new CryptoKeyProviderImpl_Factory(keystoreManagerProvider);
  }

  public static CryptoKeyProviderImpl newInstance(KeystoreManager keystoreManager) {
    return new CryptoKeyProviderImpl(keystoreManager);
  }
}
