/*
 * Holds providers for MainActivity's banner coalescer and toast coordinator; injectMembers asks
 * each provider for a value once per call and hands it to the matching static inject method, which
 * only assigns the field. The coalescer is assigned first and the coordinator second.
 */
package com.cymevio.android;

import com.cymevio.android.presentation.state.FailedMessageBannerCoalescer;
import com.cymevio.android.presentation.state.VerificationFailedToastCoordinator;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets MainActivity's injected fields by direct assignment, so they must remain non-private and
 * visible within com.cymevio.android.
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
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  // Read on each injectMembers call and never at construction, so building this injector does not
  // create a coalescer.
  private final Provider<FailedMessageBannerCoalescer> failedMessageBannerCoalescerProvider;

  private final Provider<VerificationFailedToastCoordinator> verificationFailedToastCoordinatorProvider;

  public MainActivity_MembersInjector(
      Provider<FailedMessageBannerCoalescer> failedMessageBannerCoalescerProvider,
      Provider<VerificationFailedToastCoordinator> verificationFailedToastCoordinatorProvider) {
    this.failedMessageBannerCoalescerProvider = failedMessageBannerCoalescerProvider;
    this.verificationFailedToastCoordinatorProvider = verificationFailedToastCoordinatorProvider;
  }

  // Static factory with the same arguments as the constructor, typed as the MembersInjector
  // interface.
  public static MembersInjector<MainActivity> create(
      Provider<FailedMessageBannerCoalescer> failedMessageBannerCoalescerProvider,
      Provider<VerificationFailedToastCoordinator> verificationFailedToastCoordinatorProvider) {
    return new MainActivity_MembersInjector(failedMessageBannerCoalescerProvider, verificationFailedToastCoordinatorProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // If this provider throws, the exception escapes before the coordinator field is assigned,
    // leaving the activity half injected.
    injectFailedMessageBannerCoalescer(instance, failedMessageBannerCoalescerProvider.get());
    injectVerificationFailedToastCoordinator(instance, verificationFailedToastCoordinatorProvider.get());
  }

  public static void injectFailedMessageBannerCoalescer(MainActivity instance,
      FailedMessageBannerCoalescer failedMessageBannerCoalescer) {
    instance.failedMessageBannerCoalescer = failedMessageBannerCoalescer;
  }

  // Performs no null check; whatever value is passed, including null, is written to the field.
  public static void injectVerificationFailedToastCoordinator(MainActivity instance,
      VerificationFailedToastCoordinator verificationFailedToastCoordinator) {
    instance.verificationFailedToastCoordinator = verificationFailedToastCoordinator;
  }
}
