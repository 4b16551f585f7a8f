/*
 * Holds the fully qualified name that stands for FilesListViewModel as the lazy class key of
 * KeyModule.provide.
 */
package com.cymevio.android.presentation.screens.files;

public final class FilesListViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static FilesListViewModel keepFieldType;

  public static String lazyClassKeyName = "com.cymevio.android.presentation.screens.files.FilesListViewModel";
}
