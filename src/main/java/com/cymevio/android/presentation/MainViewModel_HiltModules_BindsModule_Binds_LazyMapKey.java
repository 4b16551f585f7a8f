/*
 * Holds MainViewModel's fully qualified name as the lazy map key for its ViewModel binding.
 */
package com.cymevio.android.presentation;

public final class MainViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static MainViewModel keepFieldType;

  public static String lazyClassKeyName = "com.cymevio.android.presentation.MainViewModel";
}
