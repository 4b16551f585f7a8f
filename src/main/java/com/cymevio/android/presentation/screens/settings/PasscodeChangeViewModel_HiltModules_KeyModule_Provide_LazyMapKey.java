/*
 * Gives the KeyModule map key as the ViewModel's full class name in a string, next to a static
 * field of that ViewModel type.
 */
package com.cymevio.android.presentation.screens.settings;

public final class PasscodeChangeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static PasscodeChangeViewModel keepFieldType;

  public static String lazyClassKeyName = "com.cymevio.android.presentation.screens.settings.PasscodeChangeViewModel";
}
