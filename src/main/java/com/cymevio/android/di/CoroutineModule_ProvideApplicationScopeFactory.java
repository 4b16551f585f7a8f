package com.cymevio.android.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineScope;

/**
 * Dagger factory for CoroutineModule.provideApplicationScope. Holds no state, so create() always
 * returns one shared instance; each provideApplicationScope() call builds a new scope, so the
 * component keeps a single one by scoping its provider.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CoroutineModule_ProvideApplicationScopeFactory implements Factory<CoroutineScope> {
  @Override
  public CoroutineScope get() {
    return provideApplicationScope();
  }

  public static CoroutineModule_ProvideApplicationScopeFactory create() {
    return InstanceHolder.INSTANCE;
  }

  // CoroutineModule is a Kotlin object, so the module method is called on its INSTANCE.
  public static CoroutineScope provideApplicationScope() {
    return Preconditions.checkNotNullFromProvides(CoroutineModule.INSTANCE.provideApplicationScope());
  }

  private static final class InstanceHolder {
    private static final CoroutineModule_ProvideApplicationScopeFactory INSTANCE = new CoroutineModule_ProvideApplicationScopeFactory();
  }
}
