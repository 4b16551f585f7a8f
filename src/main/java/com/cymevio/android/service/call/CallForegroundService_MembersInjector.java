/*
 * Hands a CallManager to a CallForegroundService. create wraps a Provider; injectMembers takes one
 * instance from it on each call and passes it to the static injectCallManager, which assigns the
 * service's field directly.
 */
package com.cymevio.android.service.call;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Injects CallForegroundService by writing its field directly, so that field must stay non-private
 * within com.cymevio.android.service.call.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class CallForegroundService_MembersInjector implements MembersInjector<CallForegroundService> {
  private final Provider<CallManager> callManagerProvider;

  public CallForegroundService_MembersInjector(Provider<CallManager> callManagerProvider) {
    this.callManagerProvider = callManagerProvider;
  }

  public static MembersInjector<CallForegroundService> create(
      Provider<CallManager> callManagerProvider) {
    return new CallForegroundService_MembersInjector(callManagerProvider);
  }

  @Override
  public void injectMembers(CallForegroundService instance) {
    // A fresh get() runs on every call, so whether services share one CallManager depends only on
    // how the provider is scoped.
    injectCallManager(instance, callManagerProvider.get());
  }

  // Static, so a caller that already holds a CallManager can set the field without going through a
  // Provider.
  public static void injectCallManager(CallForegroundService instance, CallManager callManager) {
    instance.callManager = callManager;
  }
}
