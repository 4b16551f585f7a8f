/*
 * Dagger factory for KeystoreManagerImpl, which takes no dependencies. A single factory is created
 * lazily in a holder class, and each get builds a new manager.
 */
package com.cymevio.android.data.local.keystore;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class KeystoreManagerImpl_Factory implements Factory<KeystoreManagerImpl> {
  @Override
  public KeystoreManagerImpl get() {
    return newInstance();
  }

  public static KeystoreManagerImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static KeystoreManagerImpl newInstance() {
    return new KeystoreManagerImpl();
  }

  private static final class InstanceHolder {
    private static final KeystoreManagerImpl_Factory INSTANCE = new KeystoreManagerImpl_Factory();
  }
}
