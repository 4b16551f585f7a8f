/*
 * Stores one provider per dependency of the application object and, on injectMembers, pulls a
 * value from each and assigns it through the matching static method. Fields are set in a fixed
 * order: worker factory, lifecycle observer, wipe service, duplicate contact cleanup service, then
 * the runtime state provider; an exception from any get leaves the later fields unset.
 */
package com.cymevio.android;

import androidx.hilt.work.HiltWorkerFactory;

import com.cymevio.android.service.auditor.AndroidDeviceRuntimeStateProvider;
import com.cymevio.android.service.identity.DuplicateContactCleanupService;
import com.cymevio.android.service.lifecycle.AppLifecycleObserver;
import com.cymevio.android.service.security.SecurityWipeService;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the application's five injected fields by plain assignment, so each target field must stay
 * non-private and inside com.cymevio.android.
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
public final class PRVCApplication_MembersInjector implements MembersInjector<PRVCApplication> {
  // Only read inside injectMembers; building the injector creates none of the five dependencies.
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  private final Provider<AppLifecycleObserver> appLifecycleObserverProvider;

  private final Provider<SecurityWipeService> securityWipeServiceProvider;

  private final Provider<DuplicateContactCleanupService> duplicateContactCleanupServiceProvider;

  // Named after the application field it fills rather than with an extra Provider suffix like the
  // other four; its get returns the AndroidDeviceRuntimeStateProvider itself.
  private final Provider<AndroidDeviceRuntimeStateProvider> deviceRuntimeStateProvider;

  public PRVCApplication_MembersInjector(Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<AppLifecycleObserver> appLifecycleObserverProvider,
      Provider<SecurityWipeService> securityWipeServiceProvider,
      Provider<DuplicateContactCleanupService> duplicateContactCleanupServiceProvider,
      Provider<AndroidDeviceRuntimeStateProvider> deviceRuntimeStateProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
    this.appLifecycleObserverProvider = appLifecycleObserverProvider;
    this.securityWipeServiceProvider = securityWipeServiceProvider;
    this.duplicateContactCleanupServiceProvider = duplicateContactCleanupServiceProvider;
    this.deviceRuntimeStateProvider = deviceRuntimeStateProvider;
  }

  // Arguments follow the constructor's order; each has a distinct type, so a swap fails to
  // compile.
  public static MembersInjector<PRVCApplication> create(
      Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<AppLifecycleObserver> appLifecycleObserverProvider,
      Provider<SecurityWipeService> securityWipeServiceProvider,
      Provider<DuplicateContactCleanupService> duplicateContactCleanupServiceProvider,
      Provider<AndroidDeviceRuntimeStateProvider> deviceRuntimeStateProvider) {
    return new PRVCApplication_MembersInjector(workerFactoryProvider, appLifecycleObserverProvider, securityWipeServiceProvider, duplicateContactCleanupServiceProvider, deviceRuntimeStateProvider);
  }

  @Override
  public void injectMembers(PRVCApplication instance) {
    // Each get is called once per injectMembers call, so injecting the same application twice asks
    // every provider again.
    injectWorkerFactory(instance, workerFactoryProvider.get());
    injectAppLifecycleObserver(instance, appLifecycleObserverProvider.get());
    injectSecurityWipeService(instance, securityWipeServiceProvider.get());
    injectDuplicateContactCleanupService(instance, duplicateContactCleanupServiceProvider.get());
    injectDeviceRuntimeStateProvider(instance, deviceRuntimeStateProvider.get());
  }

  // No null check: a provider that returns null leaves the field null.
  public static void injectWorkerFactory(PRVCApplication instance,
      HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }

  public static void injectAppLifecycleObserver(PRVCApplication instance,
      AppLifecycleObserver appLifecycleObserver) {
    instance.appLifecycleObserver = appLifecycleObserver;
  }

  public static void injectSecurityWipeService(PRVCApplication instance,
      SecurityWipeService securityWipeService) {
    instance.securityWipeService = securityWipeService;
  }

  public static void injectDuplicateContactCleanupService(PRVCApplication instance,
      DuplicateContactCleanupService duplicateContactCleanupService) {
    instance.duplicateContactCleanupService = duplicateContactCleanupService;
  }

  // Like the other four setters, overwrites any value the field already has.
  public static void injectDeviceRuntimeStateProvider(PRVCApplication instance,
      AndroidDeviceRuntimeStateProvider deviceRuntimeStateProvider) {
    instance.deviceRuntimeStateProvider = deviceRuntimeStateProvider;
  }
}
