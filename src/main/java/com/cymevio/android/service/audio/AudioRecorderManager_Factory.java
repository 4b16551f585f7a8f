/*
 * Builds AudioRecorderManager objects for Dagger: get asks the stored provider for an Application
 * on each call and passes it to newInstance, so each call yields a new manager.
 */
package com.cymevio.android.service.audio;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AudioRecorderManager_Factory implements Factory<AudioRecorderManager> {
  private final Provider<Application> applicationProvider;

  public AudioRecorderManager_Factory(Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public AudioRecorderManager get() {
    return newInstance(applicationProvider.get());
  }

  public static AudioRecorderManager_Factory create(Provider<Application> applicationProvider) {
    return new AudioRecorderManager_Factory(applicationProvider);
  }

  /**
   * Static path that skips the provider, for callers that already hold an Application.
   */
  public static AudioRecorderManager newInstance(Application application) {
    return new AudioRecorderManager(application);
  }
}
