/*
 * Holds OngoingCallBarViewModel's fully qualified name as the lazy map key for its boolean entry.
 */
package com.cymevio.android.presentation.screens.call;

public final class OngoingCallBarViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static OngoingCallBarViewModel keepFieldType;

  public static String lazyClassKeyName = "com.cymevio.android.presentation.screens.call.OngoingCallBarViewModel";
}
