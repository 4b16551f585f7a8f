/*
 * Creates ResponderInboundGauge objects, which need no dependencies; create returns one shared
 * factory from InstanceHolder, and get builds a new gauge on each call.
 */
package com.cymevio.android.service.auditor;

import dagger.internal.Factory;

public final class ResponderInboundGauge_Factory implements Factory<ResponderInboundGauge> {
  @Override
  public ResponderInboundGauge get() {
    return newInstance();
  }

  public static ResponderInboundGauge_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ResponderInboundGauge newInstance() {
    return new ResponderInboundGauge();
  }

  private static final class InstanceHolder {
    private static final ResponderInboundGauge_Factory INSTANCE = new ResponderInboundGauge_Factory();
  }
}
