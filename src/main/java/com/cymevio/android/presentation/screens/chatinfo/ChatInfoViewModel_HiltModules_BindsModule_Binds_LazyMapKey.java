/*
 * Records the ChatInfoViewModel class name as the string key of the BindsModule map binding, next
 * to a static field typed as that class.
 */
package com.cymevio.android.presentation.screens.chatinfo;

public final class ChatInfoViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ChatInfoViewModel keepFieldType;

  public static String lazyClassKeyName = "com.cymevio.android.presentation.screens.chatinfo.ChatInfoViewModel";
}
