/*
 * String form of the KeyModule entry's StorageSettingsViewModel class key, plus a field typed to
 * that class.
 */
package com.cymevio.android.presentation.screens.storage;

public final class StorageSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static StorageSettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.cymevio.android.presentation.screens.storage.StorageSettingsViewModel";
}
