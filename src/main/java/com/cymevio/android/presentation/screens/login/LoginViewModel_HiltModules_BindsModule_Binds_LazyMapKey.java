package com.cymevio.android.presentation.screens.login;

public final class LoginViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal LoginViewModel's full name; a rename or move leaves it stale.
   */
  public static String lazyClassKeyName = "com.cymevio.android.presentation.screens.login.LoginViewModel";

  // Keeps a typed reference to the keyed class
  static LoginViewModel keepFieldType;
}
