/*
 * Gives the BindsModule map key as the ViewModel's full class name in a string, next to a static
 * field of that ViewModel type.
 */
package com.cymevio.android.presentation.screens.settings;

public final class SettingsRootViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SettingsRootViewModel keepFieldType;

  public static String lazyClassKeyName = "com.cymevio.android.presentation.screens.settings.SettingsRootViewModel";
}
