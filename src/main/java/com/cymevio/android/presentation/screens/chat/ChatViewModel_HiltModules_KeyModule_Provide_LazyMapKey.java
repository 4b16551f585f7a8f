/*
 * Records the ChatViewModel class name as the string key of the KeyModule map binding, next to a
 * static field typed as that class.
 */
package com.cymevio.android.presentation.screens.chat;

public final class ChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ChatViewModel keepFieldType;

  public static String lazyClassKeyName = "com.cymevio.android.presentation.screens.chat.ChatViewModel";
}
