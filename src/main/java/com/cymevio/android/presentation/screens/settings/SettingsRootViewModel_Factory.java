/*
 * Builds SettingsRootViewModel objects for the dependency graph. The factory keeps providers for
 * SecurityWipeService and AuditorReporting. Each get call takes one value from each provider and
 * hands both to newInstance, which calls the ViewModel constructor with the wipe service first and
 * the reporting service second.
 */
package com.cymevio.android.presentation.screens.settings;

import com.cymevio.android.service.auditor.AuditorReporting;
import com.cymevio.android.service.security.SecurityWipeService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsRootViewModel_Factory implements Factory<SettingsRootViewModel> {
  private final Provider<SecurityWipeService> securityWipeServiceProvider;

  private final Provider<AuditorReporting> auditorReportingProvider;

  public SettingsRootViewModel_Factory(
      Provider<SecurityWipeService> securityWipeServiceProvider,
      Provider<AuditorReporting> auditorReportingProvider) {
    this.securityWipeServiceProvider = securityWipeServiceProvider;
    this.auditorReportingProvider = auditorReportingProvider;
  }

  @Override
  public SettingsRootViewModel get() {
    // The providers are called in constructor order on each call, and a new ViewModel comes back
    // each time.
    return newInstance(securityWipeServiceProvider.get(), auditorReportingProvider.get());
  }

  /**
   * Only wraps the providers, so neither service is created until get runs.
   */
  public static SettingsRootViewModel_Factory create(
      Provider<SecurityWipeService> securityWipeServiceProvider,
      Provider<AuditorReporting> auditorReportingProvider) {
    return new SettingsRootViewModel_Factory(securityWipeServiceProvider, auditorReportingProvider);
  }

  public static SettingsRootViewModel newInstance(SecurityWipeService securityWipeService,
      AuditorReporting auditorReporting) {
    return new SettingsRootViewModel(securityWipeService, auditorReporting);
  }
}
