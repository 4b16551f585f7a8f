/*
 * Supplies VoiceRecorderViewModel instances for injection. On each get() it asks its single
 * AudioRecorder provider for a value and passes it to the constructor through newInstance. create
 * wraps a provider in a new factory, and newInstance serves callers that already hold a recorder.
 */
package com.cymevio.android.presentation.screens.chat;

import com.cymevio.android.domain.repository.AudioRecorder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VoiceRecorderViewModel_Factory implements Factory<VoiceRecorderViewModel> {
  private final Provider<AudioRecorder> audioRecorderProvider;

  public VoiceRecorderViewModel_Factory(Provider<AudioRecorder> audioRecorderProvider) {
    this.audioRecorderProvider = audioRecorderProvider;
  }

  @Override
  public VoiceRecorderViewModel get() {
    // The provider is called once per view model; whether instances share one recorder depends on
    // that provider's scoping.
    return newInstance(audioRecorderProvider.get());
  }

  public static VoiceRecorderViewModel_Factory create(
      Provider<AudioRecorder> audioRecorderProvider) {
    return new VoiceRecorderViewModel_Factory(audioRecorderProvider);
  }

  public static VoiceRecorderViewModel newInstance(AudioRecorder audioRecorder) {
    return new VoiceRecorderViewModel(audioRecorder);
  }
}
