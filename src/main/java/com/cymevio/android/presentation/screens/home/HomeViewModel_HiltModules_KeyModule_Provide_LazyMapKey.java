package com.cymevio.android.presentation.screens.home;

public final class HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must equal HomeViewModel's full name; a rename or move leaves it stale.
   */
  public static String lazyClassKeyName = "com.cymevio.android.presentation.screens.home.HomeViewModel";

  // Keeps a typed reference to the keyed class
  static HomeViewModel keepFieldType;
}
