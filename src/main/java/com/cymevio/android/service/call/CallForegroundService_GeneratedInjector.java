/*
 * Declares the single method through which a component injects members into an existing
 * CallForegroundService instance.
 */
package com.cymevio.android.service.call;

@SuppressWarnings("deprecation")
public interface CallForegroundService_GeneratedInjector {
  void injectCallForegroundService(CallForegroundService callForegroundService);
}
