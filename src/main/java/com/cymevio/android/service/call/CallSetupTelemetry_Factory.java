/*
 * Produces CallSetupTelemetry objects, which need no dependencies, so the factory holds no state
 * and one shared factory object answers every create() call.
 */
package com.cymevio.android.service.call;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class CallSetupTelemetry_Factory implements Factory<CallSetupTelemetry> {
  @Override
  public CallSetupTelemetry get() {
    return newInstance();
  }

  public static CallSetupTelemetry_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CallSetupTelemetry newInstance() {
    return new CallSetupTelemetry();
  }

  // Class initialization of this holder runs once, on first use, so INSTANCE is made exactly once.
  private static final class InstanceHolder {
    private static final CallSetupTelemetry_Factory INSTANCE = new CallSetupTelemetry_Factory();
  }
}
