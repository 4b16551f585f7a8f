package com.cymevio.android.presentation.screens.profile;

public final class ProfileViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must equal ProfileViewModel's full name; a rename or move leaves it stale.
   */
  public static String lazyClassKeyName = "com.cymevio.android.presentation.screens.profile.ProfileViewModel";

  // Keeps a typed reference to the keyed class
  static ProfileViewModel keepFieldType;
}
