/*
 * Produces InboundTerminationGate objects for Dagger. The factory keeps a provider of
 * PeerIdGenerator and passes a newly requested generator to the gate's constructor on each get(),
 * while newInstance accepts a generator directly.
 */
package com.cymevio.android.service.call;

import com.cymevio.android.domain.signaling.PeerIdGenerator;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class InboundTerminationGate_Factory implements Factory<InboundTerminationGate> {
  private final Provider<PeerIdGenerator> peerIdGeneratorProvider;

  public InboundTerminationGate_Factory(Provider<PeerIdGenerator> peerIdGeneratorProvider) {
    this.peerIdGeneratorProvider = peerIdGeneratorProvider;
  }

  @Override
  public InboundTerminationGate get() {
    // Every call constructs a separate gate, and the generator is requested at this moment rather
    // than when the factory was created.
    return newInstance(peerIdGeneratorProvider.get());
  }

  public static InboundTerminationGate_Factory create(
      Provider<PeerIdGenerator> peerIdGeneratorProvider) {
    return new InboundTerminationGate_Factory(peerIdGeneratorProvider);
  }

  public static InboundTerminationGate newInstance(PeerIdGenerator peerIdGenerator) {
    return new InboundTerminationGate(peerIdGenerator);
  }
}
