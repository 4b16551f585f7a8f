/*
 * Records the VoiceRecorderViewModel class name as the string key of the BindsModule map binding,
 * next to a static field typed as that class.
 */
package com.cymevio.android.presentation.screens.chat;

public final class VoiceRecorderViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static VoiceRecorderViewModel keepFieldType;

  public static String lazyClassKeyName = "com.cymevio.android.presentation.screens.chat.VoiceRecorderViewModel";
}
