/*
 * Builds CallEndedAuth objects for Dagger. The factory keeps a provider of EncryptionService and,
 * on each get(), asks it for a service and passes that service to the CallEndedAuth constructor.
 * The static newInstance lets a caller build one from an EncryptionService it already holds.
 */
package com.cymevio.android.service.call;

import com.cymevio.android.service.encryption.EncryptionService;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class CallEndedAuth_Factory implements Factory<CallEndedAuth> {
  private final Provider<EncryptionService> encryptionServiceProvider;

  public CallEndedAuth_Factory(Provider<EncryptionService> encryptionServiceProvider) {
    this.encryptionServiceProvider = encryptionServiceProvider;
  }

  @Override
  public CallEndedAuth get() {
    return newInstance(encryptionServiceProvider.get());
  }

  public static CallEndedAuth_Factory create(Provider<EncryptionService> encryptionServiceProvider) {
    return new CallEndedAuth_Factory(encryptionServiceProvider);
  }

  public static CallEndedAuth newInstance(EncryptionService encryptionService) {
    return new CallEndedAuth(encryptionService);
  }
}
