/*
 * Gives the KeyModule map key as the ViewModel's full class name in a string, next to a static
 * field of the SecuritySettingsViewModel type.
 */
package com.cymevio.android.presentation.screens.settings;

public final class SecuritySettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static SecuritySettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.cymevio.android.presentation.screens.settings.SecuritySettingsViewModel";
}
