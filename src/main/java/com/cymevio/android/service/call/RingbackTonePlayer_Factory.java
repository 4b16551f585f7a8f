/*
 * Produces RingbackTonePlayer objects for Dagger. The factory keeps a provider of PRVCAudioManager
 * and builds one player around the manager returned by each get() call, while newInstance takes a
 * manager directly.
 */
package com.cymevio.android.service.call;

import com.cymevio.android.service.webrtc.PRVCAudioManager;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class RingbackTonePlayer_Factory implements Factory<RingbackTonePlayer> {
  // Supplies the same type that CallManagerImpl_Factory also requests directly as
  // audioManagerProvider.
  private final Provider<PRVCAudioManager> audioManagerProvider;

  public RingbackTonePlayer_Factory(Provider<PRVCAudioManager> audioManagerProvider) {
    this.audioManagerProvider = audioManagerProvider;
  }

  @Override
  public RingbackTonePlayer get() {
    return newInstance(audioManagerProvider.get());
  }

  public static RingbackTonePlayer_Factory create(Provider<PRVCAudioManager> audioManagerProvider) {
    return new RingbackTonePlayer_Factory(audioManagerProvider);
  }

  public static RingbackTonePlayer newInstance(PRVCAudioManager audioManager) {
    return new RingbackTonePlayer(audioManager);
  }
}
