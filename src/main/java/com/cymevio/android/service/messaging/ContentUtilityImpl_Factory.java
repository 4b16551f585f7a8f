/*
 * Produces ContentUtilityImpl objects, each built around an EncryptionService taken from its
 * provider at the moment get is called.
 */
package com.cymevio.android.service.messaging;

import com.cymevio.android.service.encryption.EncryptionService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ContentUtilityImpl_Factory implements Factory<ContentUtilityImpl> {
  private final Provider<EncryptionService> encryptionServiceProvider;

  public ContentUtilityImpl_Factory(Provider<EncryptionService> encryptionServiceProvider) {
    this.encryptionServiceProvider = encryptionServiceProvider;
  }

  @Override
  public ContentUtilityImpl get() {
    // The encryption service is fetched on every call, so whether successive utilities share one
    // service depends on how that binding is scoped.
    return newInstance(encryptionServiceProvider.get());
  }

  public static ContentUtilityImpl_Factory create(
      Provider<EncryptionService> encryptionServiceProvider) {
    return new ContentUtilityImpl_Factory(encryptionServiceProvider);
  }

  public static ContentUtilityImpl newInstance(EncryptionService encryptionService) {
    return new ContentUtilityImpl(encryptionService);
  }
}
