/*
 * String form of the SettingsRootViewModel lazy class key, plus a field whose declared type is
 * that class.
 */
package com.cymevio.android.presentation.screens.settings;

public final class SettingsRootViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static SettingsRootViewModel keepFieldType;

  public static String lazyClassKeyName = "com.cymevio.android.presentation.screens.settings.SettingsRootViewModel";
}
