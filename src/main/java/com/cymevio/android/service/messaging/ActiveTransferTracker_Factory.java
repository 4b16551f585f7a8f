/*
 * Supplies dependency-free ActiveTransferTracker objects via one shared factory.
 */
package com.cymevio.android.service.messaging;

import dagger.internal.Factory;

public final class ActiveTransferTracker_Factory implements Factory<ActiveTransferTracker> {
  @Override
  public ActiveTransferTracker get() {
    return newInstance();
  }

  public static ActiveTransferTracker_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ActiveTransferTracker newInstance() {
    return new ActiveTransferTracker();
  }

  /**
   * The JVM creates INSTANCE once and thread-safely on first use of create. The factory is shared,
   * but each get still builds a new tracker.
   */
  private static final class InstanceHolder {
    private static final ActiveTransferTracker_Factory INSTANCE = new ActiveTransferTracker_Factory();
  }
}
