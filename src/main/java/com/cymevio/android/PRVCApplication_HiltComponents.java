/*
 * Defines the Dagger component tree: SingletonC is the root, ActivityRetainedC and ServiceC sit
 * below it, ActivityC and ViewModelC below ActivityRetainedC, FragmentC and ViewC below ActivityC,
 * and ViewWithFragmentC below FragmentC. Each child is attached by a builder module installed on
 * its parent, which declares the subcomponent and binds its Builder to the matching generic Hilt
 * builder type. Parents also implement the Hilt builder entry points, which is how the component
 * managers obtain a child builder at run time. The injector interfaces a component implements
 * decide where each activity, the service and the application get injected.
 */
package com.cymevio.android;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import com.cymevio.android.di.AuditorModule;
import com.cymevio.android.di.CoroutineModule;
import com.cymevio.android.di.DataStoreBindingsModule;
import com.cymevio.android.di.DataStoreModule;
import com.cymevio.android.di.DatabaseModule;
import com.cymevio.android.di.EncryptionModule;
import com.cymevio.android.di.LoggerModule;
import com.cymevio.android.di.MessagingModule;
import com.cymevio.android.di.NetworkModule;
import com.cymevio.android.di.RepositoryModule;
import com.cymevio.android.di.SecurityModule;
import com.cymevio.android.di.ServiceModule;
import com.cymevio.android.di.SignalingModule;
import com.cymevio.android.di.UtilModule;
import com.cymevio.android.di.WebRTCModule;
import com.cymevio.android.presentation.MainViewModel_HiltModules;
import com.cymevio.android.presentation.screens.call.CallViewModel_HiltModules;
import com.cymevio.android.presentation.screens.call.OngoingCallBarViewModel_HiltModules;
import com.cymevio.android.presentation.screens.chat.ChatViewModel_HiltModules;
import com.cymevio.android.presentation.screens.chat.VoiceRecorderViewModel_HiltModules;
import com.cymevio.android.presentation.screens.chatinfo.ChatInfoViewModel_HiltModules;
import com.cymevio.android.presentation.screens.contacts.AddContactViewModel_HiltModules;
import com.cymevio.android.presentation.screens.contacts.ContactDetailsViewModel_HiltModules;
import com.cymevio.android.presentation.screens.files.FilesListViewModel_HiltModules;
import com.cymevio.android.presentation.screens.home.HomeViewModel_HiltModules;
import com.cymevio.android.presentation.screens.login.LoginViewModel_HiltModules;
import com.cymevio.android.presentation.screens.profile.ProfileViewModel_HiltModules;
import com.cymevio.android.presentation.screens.settings.AccountSettingsViewModel_HiltModules;
import com.cymevio.android.presentation.screens.settings.DataStorageSettingsViewModel_HiltModules;
import com.cymevio.android.presentation.screens.settings.MessageSettingsViewModel_HiltModules;
import com.cymevio.android.presentation.screens.settings.PasscodeChangeViewModel_HiltModules;
import com.cymevio.android.presentation.screens.settings.SecuritySettingsViewModel_HiltModules;
import com.cymevio.android.presentation.screens.settings.SettingsRootViewModel_HiltModules;
import com.cymevio.android.presentation.screens.storage.PartnerFilesViewModel_HiltModules;
import com.cymevio.android.presentation.screens.storage.StorageSettingsViewModel_HiltModules;
import com.cymevio.android.service.call.CallForegroundService_GeneratedInjector;
import com.cymevio.android.service.messaging.ExpirationSweepWorker_HiltModule;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

public final class PRVCApplication_HiltComponents {
  /**
   * Private so the holder cannot be created from outside; only its nested types are used.
   */
  private PRVCApplication_HiltComponents() {
  }

  /**
   * Makes ViewWithFragmentC a child of whichever component installs this module; FragmentC lists
   * it, so that is its parent.
   */
  @dagger.Module(
      subcomponents = PRVCApplication_HiltComponents.ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    /**
     * Lets code that only knows ViewWithFragmentComponentBuilder receive the generated Builder;
     * the method is abstract and Dagger supplies the binding.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(
        PRVCApplication_HiltComponents.ViewWithFragmentC.Builder builder);
  }

  /**
   * Leaf component with no modules of its own, so it only sees bindings inherited from FragmentC
   * and its ancestors.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    /**
     * Dagger creates the implementation; it adds no methods beyond the Hilt builder interface.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Attaches FragmentC as a child of ActivityC, the only component that installs this module.
   */
  @dagger.Module(
      subcomponents = PRVCApplication_HiltComponents.FragmentC.class
  )
  interface FragmentCBuilderModule {
    /**
     * Binds the concrete FragmentC.Builder to the generic fragment builder type exposed through
     * ActivityC's FragmentComponentBuilderEntryPoint.
     */
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Installing the ViewWithFragmentC builder module and implementing its builder entry point are
   * paired: the module makes the child exist, the entry point hands out its builder. The
   * FragmentEntryPoint supplies the default view model factories for fragments.
   */
  @Subcomponent(
      modules = PRVCApplication_HiltComponents.ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Attaches ViewC to ActivityC; ViewC is a sibling of FragmentC, not a child of it.
   */
  @dagger.Module(
      subcomponents = PRVCApplication_HiltComponents.ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(PRVCApplication_HiltComponents.ViewC.Builder builder);
  }

  /**
   * No modules of its own; it sees only bindings inherited from ActivityC and above.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Because ActivityRetainedC installs this module, view model code cannot see bindings from
   * ActivityC, FragmentC or the view components.
   */
  @dagger.Module(
      subcomponents = PRVCApplication_HiltComponents.ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(PRVCApplication_HiltComponents.ViewModelC.Builder builder);
  }

  /**
   * Installs one BindsModule for each of the 20 view models, plus the Hilt view model module; each
   * view model's KeyModule lives in ActivityRetainedC, so adding a view model means adding an
   * entry to both lists.
   */
  @Subcomponent(
      modules = {
          AccountSettingsViewModel_HiltModules.BindsModule.class,
          AddContactViewModel_HiltModules.BindsModule.class,
          CallViewModel_HiltModules.BindsModule.class,
          ChatInfoViewModel_HiltModules.BindsModule.class,
          ChatViewModel_HiltModules.BindsModule.class,
          ContactDetailsViewModel_HiltModules.BindsModule.class,
          DataStorageSettingsViewModel_HiltModules.BindsModule.class,
          FilesListViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          HomeViewModel_HiltModules.BindsModule.class,
          LoginViewModel_HiltModules.BindsModule.class,
          MainViewModel_HiltModules.BindsModule.class,
          MessageSettingsViewModel_HiltModules.BindsModule.class,
          OngoingCallBarViewModel_HiltModules.BindsModule.class,
          PartnerFilesViewModel_HiltModules.BindsModule.class,
          PasscodeChangeViewModel_HiltModules.BindsModule.class,
          ProfileViewModel_HiltModules.BindsModule.class,
          SecuritySettingsViewModel_HiltModules.BindsModule.class,
          SettingsRootViewModel_HiltModules.BindsModule.class,
          StorageSettingsViewModel_HiltModules.BindsModule.class,
          VoiceRecorderViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * ActivityC is created from ActivityRetainedC, which installs this module, so activity-level
   * code also sees retained-level bindings.
   */
  @dagger.Module(
      subcomponents = PRVCApplication_HiltComponents.ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(PRVCApplication_HiltComponents.ActivityC.Builder builder);
  }

  /**
   * Implements the CallActivity and MainActivity injector interfaces, so those two activities are
   * injected from this component; the view model entry points let activities obtain the Hilt view
   * model factory, and the fragment and view builder entry points match the two builder modules
   * installed here.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          PRVCApplication_HiltComponents.FragmentCBuilderModule.class,
          PRVCApplication_HiltComponents.ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements CallActivity_GeneratedInjector,
      MainActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    // Handed out through ActivityRetainedC's ActivityComponentBuilderEntryPoint.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * SingletonC installs this module, making ActivityRetainedC a direct child of the root.
   */
  @dagger.Module(
      subcomponents = PRVCApplication_HiltComponents.ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(
        PRVCApplication_HiltComponents.ActivityRetainedC.Builder builder);
  }

  /**
   * Besides the 20 KeyModules, installs the lifecycle and SavedStateHandle modules and the builder
   * modules for both ActivityC and ViewModelC, making it the common parent of activities and view
   * models.
   */
  @Subcomponent(
      modules = {
          AccountSettingsViewModel_HiltModules.KeyModule.class,
          AddContactViewModel_HiltModules.KeyModule.class,
          CallViewModel_HiltModules.KeyModule.class,
          ChatInfoViewModel_HiltModules.KeyModule.class,
          ChatViewModel_HiltModules.KeyModule.class,
          ContactDetailsViewModel_HiltModules.KeyModule.class,
          DataStorageSettingsViewModel_HiltModules.KeyModule.class,
          FilesListViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          HomeViewModel_HiltModules.KeyModule.class,
          LoginViewModel_HiltModules.KeyModule.class,
          MainViewModel_HiltModules.KeyModule.class,
          MessageSettingsViewModel_HiltModules.KeyModule.class,
          OngoingCallBarViewModel_HiltModules.KeyModule.class,
          PRVCApplication_HiltComponents.ActivityCBuilderModule.class,
          PRVCApplication_HiltComponents.ViewModelCBuilderModule.class,
          PartnerFilesViewModel_HiltModules.KeyModule.class,
          PasscodeChangeViewModel_HiltModules.KeyModule.class,
          ProfileViewModel_HiltModules.KeyModule.class,
          SecuritySettingsViewModel_HiltModules.KeyModule.class,
          SettingsRootViewModel_HiltModules.KeyModule.class,
          StorageSettingsViewModel_HiltModules.KeyModule.class,
          VoiceRecorderViewModel_HiltModules.KeyModule.class
      }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // Handed out through SingletonC's retained component builder entry point.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * SingletonC installs this module, so ServiceC sits directly under the root, beside
   * ActivityRetainedC.
   */
  @dagger.Module(
      subcomponents = PRVCApplication_HiltComponents.ServiceC.class
  )
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(PRVCApplication_HiltComponents.ServiceC.Builder builder);
  }

  /**
   * Implements CallForegroundService's injector, making this the component that injects that
   * service; with no modules, the service sees only bindings from SingletonC.
   */
  @Subcomponent
  public abstract static class ServiceC implements CallForegroundService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    /**
     * Bound to ServiceComponentBuilder by ServiceCBuilderModule and handed out through
     * SingletonC's service builder entry point.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * The root component: the app's own di modules, the worker factory and expiration sweep worker
   * modules, and the builder modules for its two children are installed here, so their bindings
   * are visible to every component below. The Singleton scope ties singleton-scoped bindings to
   * this component's lifetime.
   */
  @Component(
      modules = {
          ApplicationContextModule.class,
          AuditorModule.class,
          CoroutineModule.class,
          DataStoreBindingsModule.class,
          DataStoreModule.class,
          DatabaseModule.class,
          EncryptionModule.class,
          ExpirationSweepWorker_HiltModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          HiltWrapper_WorkerFactoryModule.class,
          LoggerModule.class,
          MessagingModule.class,
          NetworkModule.class,
          PRVCApplication_HiltComponents.ActivityRetainedCBuilderModule.class,
          PRVCApplication_HiltComponents.ServiceCBuilderModule.class,
          RepositoryModule.class,
          SecurityModule.class,
          ServiceModule.class,
          SignalingModule.class,
          UtilModule.class,
          WebRTCModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements PRVCApplication_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }
}
