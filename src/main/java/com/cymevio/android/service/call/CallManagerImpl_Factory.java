/*
 * Assembles CallManagerImpl objects for Dagger from 23 dependencies covering WebRTC, audio,
 * signaling, encryption, contacts, presence and call-setup helpers. The constructor and create()
 * only store providers, and nothing is resolved until get(). get() pulls one value from each
 * provider and hands them all to newInstance, which calls the CallManagerImpl constructor.
 * newInstance can also be called directly with ready-made objects, skipping the providers. Several
 * of the helpers it receives, including GlareHandler, InboundTerminationGate,
 * CallSessionTokenStore, RingbackTonePlayer, IncomingCallRinger and CallEndedAuth, are themselves
 * built by the other factories in this package.
 */
package com.cymevio.android.service.call;

import android.content.Context;

import com.cymevio.android.domain.repository.ContactRepository;
import com.cymevio.android.domain.repository.CryptoKeyProvider;
import com.cymevio.android.domain.repository.UserPreferencesRepository;
import com.cymevio.android.domain.signaling.PeerIdGenerator;
import com.cymevio.android.domain.signaling.PeerJSClient;
import com.cymevio.android.service.messaging.SignalingDecryptor;
import com.cymevio.android.service.messaging.SignalingEncryptor;
import com.cymevio.android.service.signaling.PeerDiscoveryService;
import com.cymevio.android.service.signaling.PeerPresenceManager;
import com.cymevio.android.service.signaling.SignalingRouter;
import com.cymevio.android.service.webrtc.CallQualityMonitor;
import com.cymevio.android.service.webrtc.IceRestartManager;
import com.cymevio.android.service.webrtc.PRVCAudioManager;
import com.cymevio.android.service.webrtc.WebRTCClient;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class CallManagerImpl_Factory implements Factory<CallManagerImpl> {
  // Each field holds a Provider rather than an instance, so every dependency is requested again
  // from its provider on each get() call. Whether a provider hands back a new object or a shared
  // one is decided by the binding that supplies it, not by this factory.
  private final Provider<Context> contextProvider;

  private final Provider<WebRTCClient> webRTCClientProvider;

  private final Provider<PRVCAudioManager> audioManagerProvider;

  private final Provider<PeerJSClient> peerJSClientProvider;

  private final Provider<PeerIdGenerator> peerIdGeneratorProvider;

  private final Provider<CallStateMachine> stateMachineProvider;

  // GlareHandler's own factory builds it from a PeerIdGenerator and a UserPreferencesRepository,
  // and this factory also requests both of those types directly.
  private final Provider<GlareHandler> glareHandlerProvider;

  private final Provider<IceRestartManager> iceRestartManagerProvider;

  private final Provider<SignalingDecryptor> signalingDecryptorProvider;

  private final Provider<SignalingEncryptor> signalingEncryptorProvider;

  private final Provider<SignalingRouter> signalingRouterProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<PeerPresenceManager> peerPresenceManagerProvider;

  private final Provider<PeerDiscoveryService> peerDiscoveryServiceProvider;

  private final Provider<IncomingCallRinger> incomingCallRingerProvider;

  // RingbackTonePlayer's factory builds it from a PRVCAudioManager, the same type that
  // audioManagerProvider supplies.
  private final Provider<RingbackTonePlayer> ringbackTonePlayerProvider;

  private final Provider<CallQualityMonitor> callQualityMonitorProvider;

  // CallSetupTelemetry's factory needs no dependencies.
  private final Provider<CallSetupTelemetry> callSetupTelemetryProvider;

  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  // This is a Provider of a CryptoKeyProvider, so cryptoKeyProvider.get() yields the
  // CryptoKeyProvider object itself, not a key. That object is passed on as the constructor's
  // cryptoKeyProvider argument.
  private final Provider<CryptoKeyProvider> cryptoKeyProvider;

  // CallEndedAuth's factory builds it from an EncryptionService.
  private final Provider<CallEndedAuth> callEndedAuthProvider;

  // Supplies the InboundTerminationGate passed as terminationGate, which its factory builds from a
  // PeerIdGenerator.
  private final Provider<InboundTerminationGate> terminationGateProvider;

  // Supplies the CallSessionTokenStore passed as sessionTokens, which its factory also builds from
  // a PeerIdGenerator.
  private final Provider<CallSessionTokenStore> sessionTokensProvider;

  // Only stores the 23 providers and calls none of them, so creating the factory does not build
  // any dependency.
  public CallManagerImpl_Factory(Provider<Context> contextProvider,
      Provider<WebRTCClient> webRTCClientProvider, Provider<PRVCAudioManager> audioManagerProvider,
      Provider<PeerJSClient> peerJSClientProvider,
      Provider<PeerIdGenerator> peerIdGeneratorProvider,
      Provider<CallStateMachine> stateMachineProvider, Provider<GlareHandler> glareHandlerProvider,
      Provider<IceRestartManager> iceRestartManagerProvider,
      Provider<SignalingDecryptor> signalingDecryptorProvider,
      Provider<SignalingEncryptor> signalingEncryptorProvider,
      Provider<SignalingRouter> signalingRouterProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<PeerPresenceManager> peerPresenceManagerProvider,
      Provider<PeerDiscoveryService> peerDiscoveryServiceProvider,
      Provider<IncomingCallRinger> incomingCallRingerProvider,
      Provider<RingbackTonePlayer> ringbackTonePlayerProvider,
      Provider<CallQualityMonitor> callQualityMonitorProvider,
      Provider<CallSetupTelemetry> callSetupTelemetryProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<CryptoKeyProvider> cryptoKeyProvider,
      Provider<CallEndedAuth> callEndedAuthProvider,
      Provider<InboundTerminationGate> terminationGateProvider,
      Provider<CallSessionTokenStore> sessionTokensProvider) {
    this.contextProvider = contextProvider;
    this.webRTCClientProvider = webRTCClientProvider;
    this.audioManagerProvider = audioManagerProvider;
    this.peerJSClientProvider = peerJSClientProvider;
    this.peerIdGeneratorProvider = peerIdGeneratorProvider;
    this.stateMachineProvider = stateMachineProvider;
    this.glareHandlerProvider = glareHandlerProvider;
    this.iceRestartManagerProvider = iceRestartManagerProvider;
    this.signalingDecryptorProvider = signalingDecryptorProvider;
    this.signalingEncryptorProvider = signalingEncryptorProvider;
    this.signalingRouterProvider = signalingRouterProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.peerPresenceManagerProvider = peerPresenceManagerProvider;
    this.peerDiscoveryServiceProvider = peerDiscoveryServiceProvider;
    this.incomingCallRingerProvider = incomingCallRingerProvider;
    this.ringbackTonePlayerProvider = ringbackTonePlayerProvider;
    this.callQualityMonitorProvider = callQualityMonitorProvider;
    this.callSetupTelemetryProvider = callSetupTelemetryProvider;
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
    this.cryptoKeyProvider = cryptoKeyProvider;
    this.callEndedAuthProvider = callEndedAuthProvider;
    this.terminationGateProvider = terminationGateProvider;
    this.sessionTokensProvider = sessionTokensProvider;
  }

  @Override
  public CallManagerImpl get() {
    // Calls each provider's get() exactly once, left to right in constructor order, then
    // constructs one CallManagerImpl. If any provider throws, the later providers are not called
    // and no CallManagerImpl is made. Calling get() twice yields two separate CallManagerImpl
    // objects, because newInstance always uses new.
    return newInstance(contextProvider.get(), webRTCClientProvider.get(), audioManagerProvider.get(), peerJSClientProvider.get(), peerIdGeneratorProvider.get(), stateMachineProvider.get(), glareHandlerProvider.get(), iceRestartManagerProvider.get(), signalingDecryptorProvider.get(), signalingEncryptorProvider.get(), signalingRouterProvider.get(), contactRepositoryProvider.get(), peerPresenceManagerProvider.get(), peerDiscoveryServiceProvider.get(), incomingCallRingerProvider.get(), ringbackTonePlayerProvider.get(), callQualityMonitorProvider.get(), callSetupTelemetryProvider.get(), userPreferencesRepositoryProvider.get(), cryptoKeyProvider.get(), callEndedAuthProvider.get(), terminationGateProvider.get(), sessionTokensProvider.get());
  }

  // Does the same as the constructor and returns a new factory on every call, even when given the
  // same providers.
  public static CallManagerImpl_Factory create(Provider<Context> contextProvider,
      Provider<WebRTCClient> webRTCClientProvider, Provider<PRVCAudioManager> audioManagerProvider,
      Provider<PeerJSClient> peerJSClientProvider,
      Provider<PeerIdGenerator> peerIdGeneratorProvider,
      Provider<CallStateMachine> stateMachineProvider, Provider<GlareHandler> glareHandlerProvider,
      Provider<IceRestartManager> iceRestartManagerProvider,
      Provider<SignalingDecryptor> signalingDecryptorProvider,
      Provider<SignalingEncryptor> signalingEncryptorProvider,
      Provider<SignalingRouter> signalingRouterProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<PeerPresenceManager> peerPresenceManagerProvider,
      Provider<PeerDiscoveryService> peerDiscoveryServiceProvider,
      Provider<IncomingCallRinger> incomingCallRingerProvider,
      Provider<RingbackTonePlayer> ringbackTonePlayerProvider,
      Provider<CallQualityMonitor> callQualityMonitorProvider,
      Provider<CallSetupTelemetry> callSetupTelemetryProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<CryptoKeyProvider> cryptoKeyProvider,
      Provider<CallEndedAuth> callEndedAuthProvider,
      Provider<InboundTerminationGate> terminationGateProvider,
      Provider<CallSessionTokenStore> sessionTokensProvider) {
    return new CallManagerImpl_Factory(contextProvider, webRTCClientProvider, audioManagerProvider, peerJSClientProvider, peerIdGeneratorProvider, stateMachineProvider, glareHandlerProvider, iceRestartManagerProvider, signalingDecryptorProvider, signalingEncryptorProvider, signalingRouterProvider, contactRepositoryProvider, peerPresenceManagerProvider, peerDiscoveryServiceProvider, incomingCallRingerProvider, ringbackTonePlayerProvider, callQualityMonitorProvider, callSetupTelemetryProvider, userPreferencesRepositoryProvider, cryptoKeyProvider, callEndedAuthProvider, terminationGateProvider, sessionTokensProvider);
  }

  // Builds a CallManagerImpl directly from resolved objects, bypassing the providers. No argument
  // is checked for null, and each is forwarded as given.
  public static CallManagerImpl newInstance(Context context, WebRTCClient webRTCClient,
      PRVCAudioManager audioManager, PeerJSClient peerJSClient, PeerIdGenerator peerIdGenerator,
      CallStateMachine stateMachine, GlareHandler glareHandler, IceRestartManager iceRestartManager,
      SignalingDecryptor signalingDecryptor, SignalingEncryptor signalingEncryptor,
      SignalingRouter signalingRouter, ContactRepository contactRepository,
      PeerPresenceManager peerPresenceManager, PeerDiscoveryService peerDiscoveryService,
      IncomingCallRinger incomingCallRinger, RingbackTonePlayer ringbackTonePlayer,
      CallQualityMonitor callQualityMonitor, CallSetupTelemetry callSetupTelemetry,
      UserPreferencesRepository userPreferencesRepository, CryptoKeyProvider cryptoKeyProvider,
      CallEndedAuth callEndedAuth, InboundTerminationGate terminationGate,
      CallSessionTokenStore sessionTokens) {
    // This argument order is the one the CallManagerImpl constructor receives. Any change to that
    // constructor's parameters has to be mirrored in newInstance, get(), create() and this
    // factory's constructor.
    return new CallManagerImpl(context, webRTCClient, audioManager, peerJSClient, peerIdGenerator, stateMachine, glareHandler, iceRestartManager, signalingDecryptor, signalingEncryptor, signalingRouter, contactRepository, peerPresenceManager, peerDiscoveryService, incomingCallRinger, ringbackTonePlayer, callQualityMonitor, callSetupTelemetry, userPreferencesRepository, cryptoKeyProvider, callEndedAuth, terminationGate, sessionTokens);
  }
}
