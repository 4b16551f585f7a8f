/*
 * Holds CallViewModel's fully qualified name as the lazy map key for its ViewModel binding.
 */
package com.cymevio.android.presentation.screens.call;

public final class CallViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static CallViewModel keepFieldType;

  public static String lazyClassKeyName = "com.cymevio.android.presentation.screens.call.CallViewModel";
}
