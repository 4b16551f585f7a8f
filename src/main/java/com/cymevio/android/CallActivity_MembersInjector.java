/*
 * Keeps a provider for each of CallActivity's two dependencies and, when injectMembers runs,
 * fetches one value from each provider and assigns it straight into the activity. The static
 * inject methods only do the assignment, so code that already holds a value can set a field
 * without a provider.
 */
package com.cymevio.android;

import com.cymevio.android.presentation.state.PictureInPictureController;
import com.cymevio.android.service.call.CallManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Injects CallActivity by writing its fields directly, so those fields must stay non-private
 * within com.cymevio.android.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class CallActivity_MembersInjector implements MembersInjector<CallActivity> {
  // Queried anew on every injectMembers call, not at construction.
  private final Provider<CallManager> callManagerProvider;

  private final Provider<PictureInPictureController> pictureInPictureControllerProvider;

  public CallActivity_MembersInjector(Provider<CallManager> callManagerProvider,
      Provider<PictureInPictureController> pictureInPictureControllerProvider) {
    this.callManagerProvider = callManagerProvider;
    this.pictureInPictureControllerProvider = pictureInPictureControllerProvider;
  }

  // Static factory equal to the constructor, returning the interface type.
  public static MembersInjector<CallActivity> create(Provider<CallManager> callManagerProvider,
      Provider<PictureInPictureController> pictureInPictureControllerProvider) {
    return new CallActivity_MembersInjector(callManagerProvider, pictureInPictureControllerProvider);
  }

  @Override
  public void injectMembers(CallActivity instance) {
    // The call manager is set before the controller; if the first get throws, the second field
    // stays unset.
    injectCallManager(instance, callManagerProvider.get());
    injectPictureInPictureController(instance, pictureInPictureControllerProvider.get());
  }

  public static void injectCallManager(CallActivity instance, CallManager callManager) {
    instance.callManager = callManager;
  }

  public static void injectPictureInPictureController(CallActivity instance,
      PictureInPictureController pictureInPictureController) {
    instance.pictureInPictureController = pictureInPictureController;
  }
}
