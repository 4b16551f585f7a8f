/*
 * Creates AuditorDeviceInfoFactory objects, which need no dependencies; create returns one shared
 * factory, and get builds a new object per call.
 */
package com.cymevio.android.service.auditor;

import dagger.internal.Factory;

public final class AuditorDeviceInfoFactory_Factory implements Factory<AuditorDeviceInfoFactory> {
  @Override
  public AuditorDeviceInfoFactory get() {
    return newInstance();
  }

  public static AuditorDeviceInfoFactory_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AuditorDeviceInfoFactory newInstance() {
    return new AuditorDeviceInfoFactory();
  }

  /**
   * INSTANCE is built when this holder class is first loaded, which happens on the first create
   * call.
   */
  private static final class InstanceHolder {
    private static final AuditorDeviceInfoFactory_Factory INSTANCE = new AuditorDeviceInfoFactory_Factory();
  }
}
