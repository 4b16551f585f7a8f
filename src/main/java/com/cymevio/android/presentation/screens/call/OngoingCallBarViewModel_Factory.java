/*
 * Builds OngoingCallBarViewModel objects for Dagger from providers for the CallManager and the
 * PictureInPictureController. get() takes one value from each provider in constructor order and
 * passes them to newInstance, which runs the constructor. create() wraps the providers, and
 * newInstance serves callers holding ready dependencies.
 */
package com.cymevio.android.presentation.screens.call;

import com.cymevio.android.presentation.state.PictureInPictureController;
import com.cymevio.android.service.call.CallManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OngoingCallBarViewModel_Factory implements Factory<OngoingCallBarViewModel> {
  private final Provider<CallManager> callManagerProvider;

  private final Provider<PictureInPictureController> pictureInPictureControllerProvider;

  public OngoingCallBarViewModel_Factory(Provider<CallManager> callManagerProvider,
      Provider<PictureInPictureController> pictureInPictureControllerProvider) {
    this.callManagerProvider = callManagerProvider;
    this.pictureInPictureControllerProvider = pictureInPictureControllerProvider;
  }

  @Override
  public OngoingCallBarViewModel get() {
    // Both providers are asked again on every call, so each view model gets whatever the bindings
    // return at that time; if the first provider throws, the second is never asked.
    return newInstance(callManagerProvider.get(), pictureInPictureControllerProvider.get());
  }

  public static OngoingCallBarViewModel_Factory create(Provider<CallManager> callManagerProvider,
      Provider<PictureInPictureController> pictureInPictureControllerProvider) {
    return new OngoingCallBarViewModel_Factory(callManagerProvider, pictureInPictureControllerProvider);
  }

  public static OngoingCallBarViewModel newInstance(CallManager callManager,
      PictureInPictureController pictureInPictureController) {
    return new OngoingCallBarViewModel(callManager, pictureInPictureController);
  }
}
