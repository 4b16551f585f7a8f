/*
 * Declares the method the root component uses to inject the application object.
 */
package com.cymevio.android;

public interface PRVCApplication_GeneratedInjector {
  void injectPRVCApplication(PRVCApplication prvcApplication);
}
