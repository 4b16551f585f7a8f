/*
 * Holds the fully qualified name that stands for AddContactViewModel as the lazy class key of
 * KeyModule.provide.
 */
package com.cymevio.android.presentation.screens.contacts;

public final class AddContactViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AddContactViewModel keepFieldType;

  public static String lazyClassKeyName = "com.cymevio.android.presentation.screens.contacts.AddContactViewModel";
}
