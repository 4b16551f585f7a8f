/*
 * Builds FileTransferProtocol from an EncryptionService and a ContentUtility, each taken from its
 * provider when get is called.
 */
package com.cymevio.android.service.messaging;

import com.cymevio.android.service.encryption.EncryptionService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FileTransferProtocol_Factory implements Factory<FileTransferProtocol> {
  private final Provider<EncryptionService> encryptionServiceProvider;

  /**
   * Holds a provider for ContentUtility; the protocol receives whatever object the graph binds to
   * that type.
   */
  private final Provider<ContentUtility> contentUtilityProvider;

  public FileTransferProtocol_Factory(Provider<EncryptionService> encryptionServiceProvider,
      Provider<ContentUtility> contentUtilityProvider) {
    this.encryptionServiceProvider = encryptionServiceProvider;
    this.contentUtilityProvider = contentUtilityProvider;
  }

  @Override
  public FileTransferProtocol get() {
    // The encryption service is resolved first, then the content utility. Every call builds a new
    // protocol.
    return newInstance(encryptionServiceProvider.get(), contentUtilityProvider.get());
  }

  public static FileTransferProtocol_Factory create(
      Provider<EncryptionService> encryptionServiceProvider,
      Provider<ContentUtility> contentUtilityProvider) {
    return new FileTransferProtocol_Factory(encryptionServiceProvider, contentUtilityProvider);
  }

  public static FileTransferProtocol newInstance(EncryptionService encryptionService,
      ContentUtility contentUtility) {
    return new FileTransferProtocol(encryptionService, contentUtility);
  }
}
