/*
 * Declares the method the activity component uses to inject a MainActivity instance.
 */
package com.cymevio.android;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainactivity);
}
