package com.cymevio.android.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.time.Clock;

/**
 * Dagger factory for AuditorModule.Companion.provideAuditorClock. Holds no state, so create()
 * always returns one shared instance.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AuditorModule_Companion_ProvideAuditorClockFactory implements Factory<Clock> {
  @Override
  public Clock get() {
    return provideAuditorClock();
  }

  public static AuditorModule_Companion_ProvideAuditorClockFactory create() {
    return InstanceHolder.INSTANCE;
  }

  // The provider lives in AuditorModule's companion object, reached through its Companion field.
  public static Clock provideAuditorClock() {
    return Preconditions.checkNotNullFromProvides(AuditorModule.Companion.provideAuditorClock());
  }

  private static final class InstanceHolder {
    private static final AuditorModule_Companion_ProvideAuditorClockFactory INSTANCE = new AuditorModule_Companion_ProvideAuditorClockFactory();
  }
}
