/*
 * Builds CallViewModel objects for Dagger from six providers, among them a SavedStateHandle, the
 * CallManager and the picture-in-picture controller. get() takes one value from each provider and
 * passes them to newInstance, which runs the constructor. create() wraps the providers, and
 * newInstance can be used when the dependencies are already built.
 */
package com.cymevio.android.presentation.screens.call;

import androidx.lifecycle.SavedStateHandle;

import com.cymevio.android.domain.repository.ContactRepository;
import com.cymevio.android.presentation.state.PictureInPictureController;
import com.cymevio.android.service.call.CallManager;
import com.cymevio.android.service.webrtc.CallQualityMonitor;
import com.cymevio.android.service.webrtc.PeerConnectionFactoryProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CallViewModel_Factory implements Factory<CallViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<CallManager> callManagerProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  /**
   * Typed as a Provider of PeerConnectionFactoryProvider, so get() on it yields that provider
   * object itself and not the factory it makes.
   */
  private final Provider<PeerConnectionFactoryProvider> peerConnectionFactoryProvider;

  private final Provider<CallQualityMonitor> callQualityMonitorProvider;

  private final Provider<PictureInPictureController> pictureInPictureControllerProvider;

  /**
   * Only stores the providers, so nothing is resolved until get() runs.
   */
  public CallViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<CallManager> callManagerProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<PeerConnectionFactoryProvider> peerConnectionFactoryProvider,
      Provider<CallQualityMonitor> callQualityMonitorProvider,
      Provider<PictureInPictureController> pictureInPictureControllerProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.callManagerProvider = callManagerProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.peerConnectionFactoryProvider = peerConnectionFactoryProvider;
    this.callQualityMonitorProvider = callQualityMonitorProvider;
    this.pictureInPictureControllerProvider = pictureInPictureControllerProvider;
  }

  @Override
  public CallViewModel get() {
    // The six get() calls run left to right in constructor order. If one throws, the rest are
    // skipped and no CallViewModel is built, and the SavedStateHandle provider has to be able to
    // supply a handle at this point.
    return newInstance(savedStateHandleProvider.get(), callManagerProvider.get(), contactRepositoryProvider.get(), peerConnectionFactoryProvider.get(), callQualityMonitorProvider.get(), pictureInPictureControllerProvider.get());
  }

  public static CallViewModel_Factory create(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<CallManager> callManagerProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<PeerConnectionFactoryProvider> peerConnectionFactoryProvider,
      Provider<CallQualityMonitor> callQualityMonitorProvider,
      Provider<PictureInPictureController> pictureInPictureControllerProvider) {
    return new CallViewModel_Factory(savedStateHandleProvider, callManagerProvider, contactRepositoryProvider, peerConnectionFactoryProvider, callQualityMonitorProvider, pictureInPictureControllerProvider);
  }

  /**
   * Argument order must match CallViewModel's constructor exactly; a new dependency there needs a
   * field, a constructor parameter and a create() parameter here in the same position.
   */
  public static CallViewModel newInstance(SavedStateHandle savedStateHandle,
      CallManager callManager, ContactRepository contactRepository,
      PeerConnectionFactoryProvider peerConnectionFactoryProvider,
      CallQualityMonitor callQualityMonitor,
      PictureInPictureController pictureInPictureController) {
    return new CallViewModel(savedStateHandle, callManager, contactRepository, peerConnectionFactoryProvider, callQualityMonitor, pictureInPictureController);
  }
}
