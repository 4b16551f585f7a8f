/*
 * Declares the single method the activity component uses to fill a CallActivity's injected fields.
 */
package com.cymevio.android;

public interface CallActivity_GeneratedInjector {
  void injectCallActivity(CallActivity callactivity);
}
