/*
 * Dagger factory that returns the auditor recipient string from AuditorModule's companion object.
 * It has no dependencies.
 */
package com.cymevio.android.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory for AuditorModule.Companion.provideAuditorRecipient, the
 * {@code @Named("auditorRecipient")} String. Holds no state, so create() always returns one shared
 * instance.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AuditorModule_Companion_ProvideAuditorRecipientFactory implements Factory<String> {
  @Override
  public String get() {
    // Each call asks the module method again, and nothing is cached here.
    return provideAuditorRecipient();
  }

  public static AuditorModule_Companion_ProvideAuditorRecipientFactory create() {
    // The holder class is loaded on first use, so the shared instance is created lazily.
    return InstanceHolder.INSTANCE;
  }

  public static String provideAuditorRecipient() {
    // A null recipient from the module throws rather than being injected as null.
    return Preconditions.checkNotNullFromProvides(AuditorModule.Companion.provideAuditorRecipient());
  }

  private static final class InstanceHolder {
    private static final AuditorModule_Companion_ProvideAuditorRecipientFactory INSTANCE = new AuditorModule_Companion_ProvideAuditorRecipientFactory();
  }
}
