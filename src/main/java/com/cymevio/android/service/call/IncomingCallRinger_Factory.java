/*
 * Produces IncomingCallRinger objects, each constructed with the Android Context the stored
 * provider returns at get() time. create() wraps the constructor, and newInstance takes a Context
 * directly.
 */
package com.cymevio.android.service.call;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class IncomingCallRinger_Factory implements Factory<IncomingCallRinger> {
  private final Provider<Context> contextProvider;

  public IncomingCallRinger_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public IncomingCallRinger get() {
    return newInstance(contextProvider.get());
  }

  public static IncomingCallRinger_Factory create(Provider<Context> contextProvider) {
    return new IncomingCallRinger_Factory(contextProvider);
  }

  // The Context is forwarded as given, with no null check.
  public static IncomingCallRinger newInstance(Context context) {
    return new IncomingCallRinger(context);
  }
}
