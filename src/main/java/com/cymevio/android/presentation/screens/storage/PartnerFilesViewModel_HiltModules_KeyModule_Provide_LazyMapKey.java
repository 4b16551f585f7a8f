/*
 * String form of the KeyModule entry's PartnerFilesViewModel class key, plus a field typed to that
 * class.
 */
package com.cymevio.android.presentation.screens.storage;

public final class PartnerFilesViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static PartnerFilesViewModel keepFieldType;

  public static String lazyClassKeyName = "com.cymevio.android.presentation.screens.storage.PartnerFilesViewModel";
}
