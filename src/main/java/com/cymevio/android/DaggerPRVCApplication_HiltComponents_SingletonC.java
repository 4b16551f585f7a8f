/*
 * Wires the application's object graph in Dagger Hilt's component form: a Builder takes an
 * ApplicationContextModule and yields SingletonCImpl, which owns one provider per application-wide
 * binding. Child components for retained activities, activities, fragments, views, ViewModels and
 * services keep references to their ancestors and reach the shared singletons through them.
 * Nothing is built up front: each provider is a SwitchingProvider whose integer id picks a
 * constructor call in a switch, and DoubleCheck wraps most of them so the first get() creates the
 * object and later calls return it. Dependency cycles are cut with DelegateFactory placeholders
 * and Lazy arguments that defer a get() until after construction. Android entry points receive
 * fields through the inject methods, and ViewModels are found by class through maps keyed by
 * class-name strings.
 */
package com.cymevio.android;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.view.View;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;
import androidx.fragment.app.Fragment;
import androidx.hilt.work.HiltWorkerFactory;
import androidx.hilt.work.WorkerAssistedFactory;
import androidx.hilt.work.WorkerFactoryModule_ProvideFactoryFactory;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.cymevio.android.data.local.database.PRVCDatabase;
import com.cymevio.android.data.local.database.dao.ContactDao;
import com.cymevio.android.data.local.database.dao.MessageDao;
import com.cymevio.android.data.local.database.dao.QueuedFileDao;
import com.cymevio.android.data.local.database.dao.QueuedMessageDao;
import com.cymevio.android.data.local.database.dao.UserDao;
import com.cymevio.android.data.local.database.dao.VerifySeenNonceDao;
import com.cymevio.android.data.local.datastore.UserPreferencesRepositoryImpl;
import com.cymevio.android.data.local.keystore.KeystoreManagerImpl;
import com.cymevio.android.data.remote.signaling.PeerIdGeneratorImpl;
import com.cymevio.android.data.remote.signaling.PeerJSClientImpl;
import com.cymevio.android.data.repository.ContactRepositoryImpl;
import com.cymevio.android.data.repository.CryptoKeyProviderImpl;
import com.cymevio.android.data.repository.DatabaseWiperImpl;
import com.cymevio.android.data.repository.FileStorageRepositoryImpl;
import com.cymevio.android.data.repository.FileTransferRepositoryImpl;
import com.cymevio.android.data.repository.IdentityRotationToastDedupStoreImpl;
import com.cymevio.android.data.repository.KeystoreWiperImpl;
import com.cymevio.android.data.repository.MessageRepositoryImpl;
import com.cymevio.android.data.repository.QueuedMessageRepositoryImpl;
import com.cymevio.android.data.repository.ReplayNonceRepositoryImpl;
import com.cymevio.android.data.repository.UserRepositoryImpl;
import com.cymevio.android.data.repository.VerificationToastDedupStoreImpl;
import com.cymevio.android.data.repository.WalCheckpointProviderImpl;
import com.cymevio.android.di.AuditorModule;
import com.cymevio.android.di.AuditorModule_Companion_ProvideAuditorClockFactory;
import com.cymevio.android.di.AuditorModule_Companion_ProvideAuditorLogStoreFactory;
import com.cymevio.android.di.AuditorModule_Companion_ProvideAuditorRecipientFactory;
import com.cymevio.android.di.CoroutineModule_ProvideApplicationScopeFactory;
import com.cymevio.android.di.DataStoreModule_ProvideDefaultDispatcherFactory;
import com.cymevio.android.di.DataStoreModule_ProvideUserPreferencesDataStoreFactory;
import com.cymevio.android.di.DatabaseModule_ProvideContactDaoFactory;
import com.cymevio.android.di.DatabaseModule_ProvideDatabaseFactory;
import com.cymevio.android.di.DatabaseModule_ProvideMessageDaoFactory;
import com.cymevio.android.di.DatabaseModule_ProvideQueuedFileDaoFactory;
import com.cymevio.android.di.DatabaseModule_ProvideQueuedMessageDaoFactory;
import com.cymevio.android.di.DatabaseModule_ProvideUserDaoFactory;
import com.cymevio.android.di.DatabaseModule_ProvideVerifySeenNonceDaoFactory;
import com.cymevio.android.di.NetworkModule_ProvideLoggingInterceptorFactory;
import com.cymevio.android.di.NetworkModule_ProvideOkHttpClientFactory;
import com.cymevio.android.domain.repository.WipeLifecycleListener;
import com.cymevio.android.domain.usecase.AddContactUseCase;
import com.cymevio.android.domain.usecase.ToggleContactTrustUseCase;
import com.cymevio.android.presentation.MainViewModel;
import com.cymevio.android.presentation.MainViewModel_HiltModules;
import com.cymevio.android.presentation.MainViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.cymevio.android.presentation.MainViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.cymevio.android.presentation.screens.call.CallViewModel;
import com.cymevio.android.presentation.screens.call.CallViewModel_HiltModules;
import com.cymevio.android.presentation.screens.call.CallViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.cymevio.android.presentation.screens.call.CallViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.cymevio.android.presentation.screens.call.OngoingCallBarViewModel;
import com.cymevio.android.presentation.screens.call.OngoingCallBarViewModel_HiltModules;
import com.cymevio.android.presentation.screens.call.OngoingCallBarViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.cymevio.android.presentation.screens.call.OngoingCallBarViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.cymevio.android.presentation.screens.chat.ChatViewModel;
import com.cymevio.android.presentation.screens.chat.ChatViewModel_HiltModules;
import com.cymevio.android.presentation.screens.chat.ChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.cymevio.android.presentation.screens.chat.ChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.cymevio.android.presentation.screens.chat.VoiceRecorderViewModel;
import com.cymevio.android.presentation.screens.chat.VoiceRecorderViewModel_HiltModules;
import com.cymevio.android.presentation.screens.chat.VoiceRecorderViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.cymevio.android.presentation.screens.chat.VoiceRecorderViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.cymevio.android.presentation.screens.chatinfo.ChatInfoViewModel;
import com.cymevio.android.presentation.screens.chatinfo.ChatInfoViewModel_HiltModules;
import com.cymevio.android.presentation.screens.chatinfo.ChatInfoViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.cymevio.android.presentation.screens.chatinfo.ChatInfoViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.cymevio.android.presentation.screens.contacts.AddContactViewModel;
import com.cymevio.android.presentation.screens.contacts.AddContactViewModel_HiltModules;
import com.cymevio.android.presentation.screens.contacts.AddContactViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.cymevio.android.presentation.screens.contacts.AddContactViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.cymevio.android.presentation.screens.contacts.ContactDetailsViewModel;
import com.cymevio.android.presentation.screens.contacts.ContactDetailsViewModel_HiltModules;
import com.cymevio.android.presentation.screens.contacts.ContactDetailsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.cymevio.android.presentation.screens.contacts.ContactDetailsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.cymevio.android.presentation.screens.files.FilesListViewModel;
import com.cymevio.android.presentation.screens.files.FilesListViewModel_HiltModules;
import com.cymevio.android.presentation.screens.files.FilesListViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.cymevio.android.presentation.screens.files.FilesListViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.cymevio.android.presentation.screens.home.HomeViewModel;
import com.cymevio.android.presentation.screens.home.HomeViewModel_HiltModules;
import com.cymevio.android.presentation.screens.home.HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.cymevio.android.presentation.screens.home.HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.cymevio.android.presentation.screens.login.LoginViewModel;
import com.cymevio.android.presentation.screens.login.LoginViewModel_HiltModules;
import com.cymevio.android.presentation.screens.login.LoginViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.cymevio.android.presentation.screens.login.LoginViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.cymevio.android.presentation.screens.profile.ProfileViewModel;
import com.cymevio.android.presentation.screens.profile.ProfileViewModel_HiltModules;
import com.cymevio.android.presentation.screens.profile.ProfileViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.cymevio.android.presentation.screens.profile.ProfileViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.cymevio.android.presentation.screens.settings.AccountSettingsViewModel;
import com.cymevio.android.presentation.screens.settings.AccountSettingsViewModel_HiltModules;
import com.cymevio.android.presentation.screens.settings.AccountSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.cymevio.android.presentation.screens.settings.AccountSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.cymevio.android.presentation.screens.settings.DataStorageSettingsViewModel;
import com.cymevio.android.presentation.screens.settings.DataStorageSettingsViewModel_HiltModules;
import com.cymevio.android.presentation.screens.settings.DataStorageSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.cymevio.android.presentation.screens.settings.DataStorageSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.cymevio.android.presentation.screens.settings.MessageSettingsViewModel;
import com.cymevio.android.presentation.screens.settings.MessageSettingsViewModel_HiltModules;
import com.cymevio.android.presentation.screens.settings.MessageSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.cymevio.android.presentation.screens.settings.MessageSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.cymevio.android.presentation.screens.settings.PasscodeChangeViewModel;
import com.cymevio.android.presentation.screens.settings.PasscodeChangeViewModel_HiltModules;
import com.cymevio.android.presentation.screens.settings.PasscodeChangeViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.cymevio.android.presentation.screens.settings.PasscodeChangeViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.cymevio.android.presentation.screens.settings.SecuritySettingsViewModel;
import com.cymevio.android.presentation.screens.settings.SecuritySettingsViewModel_HiltModules;
import com.cymevio.android.presentation.screens.settings.SecuritySettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.cymevio.android.presentation.screens.settings.SecuritySettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.cymevio.android.presentation.screens.settings.SettingsRootViewModel;
import com.cymevio.android.presentation.screens.settings.SettingsRootViewModel_HiltModules;
import com.cymevio.android.presentation.screens.settings.SettingsRootViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.cymevio.android.presentation.screens.settings.SettingsRootViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.cymevio.android.presentation.screens.storage.PartnerFilesViewModel;
import com.cymevio.android.presentation.screens.storage.PartnerFilesViewModel_HiltModules;
import com.cymevio.android.presentation.screens.storage.PartnerFilesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.cymevio.android.presentation.screens.storage.PartnerFilesViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.cymevio.android.presentation.screens.storage.StorageSettingsViewModel;
import com.cymevio.android.presentation.screens.storage.StorageSettingsViewModel_HiltModules;
import com.cymevio.android.presentation.screens.storage.StorageSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.cymevio.android.presentation.screens.storage.StorageSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.cymevio.android.presentation.state.FailedMessageBannerCoalescer;
import com.cymevio.android.presentation.state.IdentityRotationToastCoordinator;
import com.cymevio.android.presentation.state.PictureInPictureController;
import com.cymevio.android.presentation.state.VerificationFailedToastCoordinator;
import com.cymevio.android.service.audio.AudioRecorderManager;
import com.cymevio.android.service.auditor.AndroidDeviceRuntimeStateProvider;
import com.cymevio.android.service.auditor.AuditorDeviceInfoFactory;
import com.cymevio.android.service.auditor.AuditorNetworkSnapshotImpl;
import com.cymevio.android.service.auditor.AuditorReporter;
import com.cymevio.android.service.auditor.ContactDiagnosticSnapshotter;
import com.cymevio.android.service.auditor.FileBackedAuditorLogStore;
import com.cymevio.android.service.auditor.PeerJSSignalingServerProvider;
import com.cymevio.android.service.auditor.ResponderInboundGauge;
import com.cymevio.android.service.auditor.VerificationAuditor;
import com.cymevio.android.service.call.CallEndedAuth;
import com.cymevio.android.service.call.CallForegroundService;
import com.cymevio.android.service.call.CallForegroundService_MembersInjector;
import com.cymevio.android.service.call.CallManagerImpl;
import com.cymevio.android.service.call.CallSessionTokenStore;
import com.cymevio.android.service.call.CallSetupTelemetry;
import com.cymevio.android.service.call.CallStateMachine;
import com.cymevio.android.service.call.GlareHandler;
import com.cymevio.android.service.call.InboundTerminationGate;
import com.cymevio.android.service.call.IncomingCallRinger;
import com.cymevio.android.service.call.RingbackTonePlayer;
import com.cymevio.android.service.encryption.EncryptionServiceImpl;
import com.cymevio.android.service.encryption.VerificationCrypto;
import com.cymevio.android.service.identity.BilateralHandshakeService;
import com.cymevio.android.service.identity.CodeRotationService;
import com.cymevio.android.service.identity.ContactCodeResetCoordinator;
import com.cymevio.android.service.identity.DuplicateContactCleanupService;
import com.cymevio.android.service.identity.IdentityRotationBus;
import com.cymevio.android.service.identity.InstanceVerificationService;
import com.cymevio.android.service.identity.VerificationProgressTracker;
import com.cymevio.android.service.lifecycle.AppLifecycleObserver;
import com.cymevio.android.service.lifecycle.BackgroundConnectionCoordinator;
import com.cymevio.android.service.messaging.AckTimeoutManager;
import com.cymevio.android.service.messaging.ActiveTransferTracker;
import com.cymevio.android.service.messaging.ChatSessionCoordinator;
import com.cymevio.android.service.messaging.ContentUtilityImpl;
import com.cymevio.android.service.messaging.ExpirationSweepWorker;
import com.cymevio.android.service.messaging.ExpirationSweepWorker_AssistedFactory;
import com.cymevio.android.service.messaging.FileQueueManager;
import com.cymevio.android.service.messaging.FileSendQueueManager;
import com.cymevio.android.service.messaging.FileStoreForwardService;
import com.cymevio.android.service.messaging.FileTransferProtocol;
import com.cymevio.android.service.messaging.FileTransferResumeManager;
import com.cymevio.android.service.messaging.FileTransferService;
import com.cymevio.android.service.messaging.MessageCleanupService;
import com.cymevio.android.service.messaging.MessageExpirationService;
import com.cymevio.android.service.messaging.MessagingConnectionManager;
import com.cymevio.android.service.messaging.MessagingProtocolImpl;
import com.cymevio.android.service.messaging.MessagingServiceImpl;
import com.cymevio.android.service.messaging.RelayKeyExchangeService;
import com.cymevio.android.service.messaging.RelayTransport;
import com.cymevio.android.service.messaging.SignalingDecryptorImpl;
import com.cymevio.android.service.messaging.SignalingEncryptorImpl;
import com.cymevio.android.service.messaging.StoreForwardService;
import com.cymevio.android.service.notification.ActiveChatTracker;
import com.cymevio.android.service.notification.MessageNotificationService;
import com.cymevio.android.service.security.PanicPinServiceImpl;
import com.cymevio.android.service.security.PasscodeServiceImpl;
import com.cymevio.android.service.security.SecurityWipeServiceImpl;
import com.cymevio.android.service.signaling.NetworkHealthMonitor;
import com.cymevio.android.service.signaling.PeerDiscoveryService;
import com.cymevio.android.service.signaling.PeerPresenceManager;
import com.cymevio.android.service.signaling.SignalingConnectionManager;
import com.cymevio.android.service.signaling.SignalingRouter;
import com.cymevio.android.service.webrtc.BandwidthEstimator;
import com.cymevio.android.service.webrtc.CallQualityMonitor;
import com.cymevio.android.service.webrtc.IceRestartManager;
import com.cymevio.android.service.webrtc.PRVCAudioManagerImpl;
import com.cymevio.android.service.webrtc.PeerConnectionFactoryProvider;
import com.cymevio.android.service.webrtc.WebRTCClientImpl;
import com.cymevio.android.util.NetworkStatusProvider;
import com.cymevio.android.util.SecureRandomJitterClock;
import com.cymevio.android.util.log.AndroidLogger;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.SetBuilder;
import dagger.internal.SingleCheck;

import java.time.Clock;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Holds only nested types; the private constructor leaves builder() as the one entry point, and
 * every component object reachable from here hangs off a single SingletonCImpl.
 */
public final class DaggerPRVCApplication_HiltComponents_SingletonC {
  private DaggerPRVCApplication_HiltComponents_SingletonC() {
  }

  /**
   * Returns a fresh Builder on each call; two separately built components form two independent
   * graphs, each with its own database, HTTP client and other memoized singletons, so one process
   * needs exactly one build() for the objects to be shared.
   */
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    /**
     * Stays null until applicationContextModule() is called; build() refuses to continue while it
     * is null, because almost every Context-taking binding reads this module.
     */
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    /**
     * checkNotNull throws NullPointerException right here on a null argument, rather than later
     * inside some provider; a second call replaces the module, and the builder is returned so
     * calls chain.
     */
    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    /**
     * checkBuilderRequirement throws IllegalStateException when the module was never set. Each
     * call constructs a new SingletonCImpl, whose constructor only installs provider objects, so
     * no service, database or client exists until something first asks for it.
     */
    public PRVCApplication_HiltComponents.SingletonC build() {
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonCImpl(applicationContextModule);
    }
  }

  /**
   * Collects the SavedStateHandleHolder a retained-activity component needs; the parent
   * SingletonCImpl is fixed when retainedComponentBuilder() creates this builder, so every
   * retained component shares the same singleton graph.
   */
  private static final class ActivityRetainedCBuilder implements PRVCApplication_HiltComponents.ActivityRetainedC.Builder {
    private final SingletonCImpl singletonCImpl;

    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(
        SavedStateHandleHolder savedStateHandleHolder) {
      // A null holder fails immediately with NullPointerException instead of surfacing later
      // inside the retained component.
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public PRVCApplication_HiltComponents.ActivityRetainedC build() {
      // Fails with IllegalStateException unless savedStateHandleHolder() ran first; each call
      // yields a separate ActivityRetainedCImpl, and with it a separate ActivityRetainedLifecycle.
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  /**
   * Builds the per-activity component and carries both ancestors, so the resulting ActivityCImpl
   * can reach singletons directly and can hand ViewModel builders the retained component they must
   * hang from.
   */
  private static final class ActivityCBuilder implements PRVCApplication_HiltComponents.ActivityC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public PRVCApplication_HiltComponents.ActivityC build() {
      // The Activity is required; build() throws IllegalStateException if activity() was never
      // called.
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  /**
   * Chains a fragment component below an activity component; all three ancestors are passed down
   * unchanged so that a view component made later inside this fragment can still reach the
   * singleton graph.
   */
  private static final class FragmentCBuilder implements PRVCApplication_HiltComponents.FragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public PRVCApplication_HiltComponents.FragmentC build() {
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      // Each build() creates a new FragmentCImpl; the ancestors are shared references, not copies,
      // so fragment components of one activity see the same activity and retained components.
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  /**
   * Last link of the fragment chain: a view inside a fragment gets a component whose parents are
   * that fragment, its activity, the retained component and the singleton graph.
   */
  private static final class ViewWithFragmentCBuilder implements PRVCApplication_HiltComponents.ViewWithFragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private View view;

    private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public PRVCApplication_HiltComponents.ViewWithFragmentC build() {
      Preconditions.checkBuilderRequirement(view, View.class);
      // The View must have been supplied; otherwise IllegalStateException. The new component keeps
      // all four ancestors.
      return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  /**
   * Counterpart of ViewWithFragmentCBuilder for views that belong directly to an activity; no
   * fragment component takes part, so only three ancestors are carried.
   */
  private static final class ViewCBuilder implements PRVCApplication_HiltComponents.ViewC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private View view;

    private ViewCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public PRVCApplication_HiltComponents.ViewC build() {
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  /**
   * Needs both a SavedStateHandle and a ViewModelLifecycle; build() checks them in that order, so
   * when neither was set the exception names SavedStateHandle.
   */
  private static final class ViewModelCBuilder implements PRVCApplication_HiltComponents.ViewModelC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      // The handle accepted here is the one later given to every ViewModel constructor that takes
      // a SavedStateHandle, so values placed in it reach those ViewModels.
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public PRVCApplication_HiltComponents.ViewModelC build() {
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      // Each build() makes a new ViewModelCImpl with its own table of providers; the singleton and
      // retained components are shared with every other ViewModel component of this activity.
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  /**
   * Service components attach straight to the singleton graph and skip the activity chain, so a
   * service can be injected while no activity exists.
   */
  private static final class ServiceCBuilder implements PRVCApplication_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonCImpl;

    private Service service;

    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public PRVCApplication_HiltComponents.ServiceC build() {
      Preconditions.checkBuilderRequirement(service, Service.class);
      // Requires the Service; build() throws IllegalStateException when service() was not called,
      // and each build() yields a fresh ServiceCImpl.
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  /**
   * Keeps references to all four ancestor components and declares no bindings of its own, so
   * anything a view inside a fragment needs comes from those ancestors.
   */
  private static final class ViewWithFragmentCImpl extends PRVCApplication_HiltComponents.ViewWithFragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    /**
     * The self reference lets code that expects a component argument pass this object the same way
     * it passes the ancestor fields.
     */
    private final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

    private ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;


    }
  }

  /**
   * Per-fragment component: it reuses the activity's ViewModel factory wiring and is the parent
   * for views created inside the fragment.
   */
  private static final class FragmentCImpl extends PRVCApplication_HiltComponents.FragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl = this;

    private FragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Fragments use the activity's factory factory, so a ViewModel requested from a fragment is
      // built through a ViewModelCBuilder rooted at the same retained component as the activity's
      // own ViewModels.
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      // A new builder per call, with this fragment component passed as the nearest ancestor of the
      // view component it will create.
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }
  }

  /**
   * ViewModel-level component: it stores the SavedStateHandle and twenty SwitchingProviders, one
   * per ViewModel class. None of them is memoized, so each get() constructs a new ViewModel, while
   * the repositories and managers it receives are the shared singletons.
   */
  private static final class ViewModelCImpl extends PRVCApplication_HiltComponents.ViewModelC {
    private final SavedStateHandle savedStateHandle;

    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ViewModelCImpl viewModelCImpl = this;

    /**
     * Each of these twenty fields is assigned once in initialize() and read only by
     * getHiltViewModelMap(); the field name matches the ViewModel class its provider constructs.
     */
    private Provider<AccountSettingsViewModel> accountSettingsViewModelProvider;

    private Provider<AddContactViewModel> addContactViewModelProvider;

    private Provider<CallViewModel> callViewModelProvider;

    private Provider<ChatInfoViewModel> chatInfoViewModelProvider;

    private Provider<ChatViewModel> chatViewModelProvider;

    private Provider<ContactDetailsViewModel> contactDetailsViewModelProvider;

    private Provider<DataStorageSettingsViewModel> dataStorageSettingsViewModelProvider;

    private Provider<FilesListViewModel> filesListViewModelProvider;

    private Provider<HomeViewModel> homeViewModelProvider;

    private Provider<LoginViewModel> loginViewModelProvider;

    private Provider<MainViewModel> mainViewModelProvider;

    private Provider<MessageSettingsViewModel> messageSettingsViewModelProvider;

    private Provider<OngoingCallBarViewModel> ongoingCallBarViewModelProvider;

    private Provider<PartnerFilesViewModel> partnerFilesViewModelProvider;

    private Provider<PasscodeChangeViewModel> passcodeChangeViewModelProvider;

    private Provider<ProfileViewModel> profileViewModelProvider;

    private Provider<SecuritySettingsViewModel> securitySettingsViewModelProvider;

    private Provider<SettingsRootViewModel> settingsRootViewModelProvider;

    private Provider<StorageSettingsViewModel> storageSettingsViewModelProvider;

    private Provider<VoiceRecorderViewModel> voiceRecorderViewModelProvider;

    private ViewModelCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam,
        ViewModelLifecycle viewModelLifecycleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.savedStateHandle = savedStateHandleParam;
      // The handle is stored in a field because SwitchingProvider.get() reads it through
      // viewModelCImpl each time it builds a ViewModel that needs screen state; initialize() only
      // creates providers and builds nothing.
      initialize(savedStateHandleParam, viewModelLifecycleParam);

    }

    /**
     * Not memoized: each call makes a new AddContactUseCase, so AddContactViewModel and
     * HomeViewModel each get their own use case, though both wrap the same ContactRepositoryImpl,
     * PeerDiscoveryService and AndroidLogger singletons.
     */
    private AddContactUseCase addContactUseCase() {
      return new AddContactUseCase(singletonCImpl.contactRepositoryImplProvider.get(), singletonCImpl.peerDiscoveryServiceProvider.get(), singletonCImpl.androidLoggerProvider.get());
    }

    /**
     * Also unscoped; ChatInfoViewModel and ContactDetailsViewModel each receive a separate
     * ToggleContactTrustUseCase, both built over the same ContactRepositoryImpl and
     * InstanceVerificationService singletons.
     */
    private ToggleContactTrustUseCase toggleContactTrustUseCase() {
      return new ToggleContactTrustUseCase(singletonCImpl.contactRepositoryImplProvider.get(), singletonCImpl.instanceVerificationServiceProvider.get(), singletonCImpl.androidLoggerProvider.get());
    }

    /**
     * Ids 0 to 19 follow the alphabetical order of the ViewModel class names and must equal the
     * case labels in SwitchingProvider.get(); a mismatch would build the wrong class and fail with
     * ClassCastException where the result is used. The providers are left unwrapped, so this
     * component caches no ViewModel.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      this.accountSettingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 0);
      this.addContactViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 1);
      this.callViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 2);
      this.chatInfoViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 3);
      this.chatViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 4);
      this.contactDetailsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 5);
      this.dataStorageSettingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 6);
      this.filesListViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 7);
      this.homeViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 8);
      this.loginViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 9);
      this.mainViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 10);
      this.messageSettingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 11);
      this.ongoingCallBarViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 12);
      this.partnerFilesViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 13);
      this.passcodeChangeViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 14);
      this.profileViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 15);
      this.securitySettingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 16);
      this.settingsRootViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 17);
      this.storageSettingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 18);
      this.voiceRecorderViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 19);
    }

    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      // Builds a new map on every call: twenty entries keyed by each ViewModel's lazy class-key
      // name, which LazyClassKeyMap matches against the requested Class by name, so building the
      // map does not need the ViewModel classes themselves. The raw Provider casts let typed
      // providers sit in a map of Provider<ViewModel>; a class not listed finds no entry.
      return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(MapBuilder.<String, javax.inject.Provider<ViewModel>>newMapBuilder(20).put(AccountSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) accountSettingsViewModelProvider)).put(AddContactViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) addContactViewModelProvider)).put(CallViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) callViewModelProvider)).put(ChatInfoViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) chatInfoViewModelProvider)).put(ChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) chatViewModelProvider)).put(ContactDetailsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) contactDetailsViewModelProvider)).put(DataStorageSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) dataStorageSettingsViewModelProvider)).put(FilesListViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) filesListViewModelProvider)).put(HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) homeViewModelProvider)).put(LoginViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) loginViewModelProvider)).put(MainViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) mainViewModelProvider)).put(MessageSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) messageSettingsViewModelProvider)).put(OngoingCallBarViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) ongoingCallBarViewModelProvider)).put(PartnerFilesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) partnerFilesViewModelProvider)).put(PasscodeChangeViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) passcodeChangeViewModelProvider)).put(ProfileViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) profileViewModelProvider)).put(SecuritySettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) securitySettingsViewModelProvider)).put(SettingsRootViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) settingsRootViewModelProvider)).put(StorageSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) storageSettingsViewModelProvider)).put(VoiceRecorderViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) voiceRecorderViewModelProvider)).build());
    }

    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      // No ViewModel here takes assisted arguments, so the assisted map is always empty and every
      // ViewModel comes from the plain provider map.
      return Collections.<Class<?>, Object>emptyMap();
    }

    /**
     * One class serves all twenty ViewModel bindings; the id chosen at construction selects the
     * branch in get(). Adding a ViewModel needs a new id, a provider field, an entry in both key
     * maps and a matching case.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          ViewModelCImpl viewModelCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // ViewModels that need screen arguments receive viewModelCImpl.savedStateHandle; every
        // other argument comes from the singleton component, so ViewModels on different screens
        // share one repository or manager of each kind.
        switch (id) {
          case 0: // com.cymevio.android.presentation.screens.settings.AccountSettingsViewModel 
          return (T) new AccountSettingsViewModel(singletonCImpl.userPreferencesRepositoryImplProvider.get());

          case 1: // com.cymevio.android.presentation.screens.contacts.AddContactViewModel 
          return (T) new AddContactViewModel(singletonCImpl.userRepositoryImplProvider.get(), viewModelCImpl.addContactUseCase());

          case 2: // com.cymevio.android.presentation.screens.call.CallViewModel 
          // CallViewModel gets the same CallManagerImpl that CallActivity, CallForegroundService,
          // MainViewModel and OngoingCallBarViewModel receive, so a call started or ended through
          // any of them is the same call for all.
          return (T) new CallViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.callManagerImplProvider.get(), singletonCImpl.contactRepositoryImplProvider.get(), singletonCImpl.peerConnectionFactoryProvider.get(), singletonCImpl.callQualityMonitorProvider.get(), singletonCImpl.pictureInPictureControllerProvider.get());

          case 3: // com.cymevio.android.presentation.screens.chatinfo.ChatInfoViewModel 
          return (T) new ChatInfoViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.contactRepositoryImplProvider.get(), singletonCImpl.messageRepositoryImplProvider.get(), singletonCImpl.fileStorageRepositoryImplProvider.get(), singletonCImpl.fileTransferRepositoryImplProvider.get(), viewModelCImpl.toggleContactTrustUseCase());

          case 4: // com.cymevio.android.presentation.screens.chat.ChatViewModel 
          // ChatViewModel is the only ViewModel here given the Application object, taken from the
          // context module on each construction; its other ten non-handle arguments are
          // singletons, so building the first ChatViewModel can also create MessagingServiceImpl
          // and, through it, the call stack.
          return (T) new ChatViewModel(viewModelCImpl.savedStateHandle, ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonCImpl.applicationContextModule), singletonCImpl.contactRepositoryImplProvider.get(), singletonCImpl.messageRepositoryImplProvider.get(), singletonCImpl.messagingServiceImplProvider.get(), singletonCImpl.messagingConnectionManagerProvider.get(), singletonCImpl.chatSessionCoordinatorProvider.get(), singletonCImpl.userPreferencesRepositoryImplProvider.get(), singletonCImpl.messageExpirationServiceProvider.get(), singletonCImpl.activeTransferTrackerProvider.get(), singletonCImpl.fileStorageRepositoryImplProvider.get(), singletonCImpl.fileSendQueueManagerProvider.get());

          case 5: // com.cymevio.android.presentation.screens.contacts.ContactDetailsViewModel 
          // ContactDetailsViewModel gets a fresh ToggleContactTrustUseCase but the shared
          // ContactCodeResetCoordinator, the same one HomeViewModel receives.
          return (T) new ContactDetailsViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.contactRepositoryImplProvider.get(), singletonCImpl.messageRepositoryImplProvider.get(), viewModelCImpl.toggleContactTrustUseCase(), singletonCImpl.contactCodeResetCoordinatorProvider.get());

          case 6: // com.cymevio.android.presentation.screens.settings.DataStorageSettingsViewModel 
          return (T) new DataStorageSettingsViewModel(singletonCImpl.userPreferencesRepositoryImplProvider.get(), singletonCImpl.fileStorageRepositoryImplProvider.get());

          case 7: // com.cymevio.android.presentation.screens.files.FilesListViewModel 
          return (T) new FilesListViewModel(singletonCImpl.fileStorageRepositoryImplProvider.get());

          case 8: // com.cymevio.android.presentation.screens.home.HomeViewModel 
          // The first HomeViewModel pulls in signaling, presence, network-health, code-rotation,
          // identity-toast and expiration singletons; any not yet created are built inside this
          // constructor call, so opening the home screen can create a large part of the graph.
          return (T) new HomeViewModel(singletonCImpl.contactRepositoryImplProvider.get(), singletonCImpl.messageRepositoryImplProvider.get(), singletonCImpl.userRepositoryImplProvider.get(), singletonCImpl.signalingConnectionManagerProvider.get(), singletonCImpl.peerPresenceManagerProvider.get(), singletonCImpl.networkStatusProvider.get(), singletonCImpl.networkHealthMonitorProvider.get(), viewModelCImpl.addContactUseCase(), singletonCImpl.contactCodeResetCoordinatorProvider.get(), singletonCImpl.identityRotationToastCoordinatorProvider.get(), singletonCImpl.codeRotationServiceProvider.get(), singletonCImpl.messageExpirationServiceProvider.get());

          case 9: // com.cymevio.android.presentation.screens.login.LoginViewModel 
          // LoginViewModel receives the same AppLifecycleObserver instance that is injected into
          // the application object, since both come from one memoized provider.
          return (T) new LoginViewModel(singletonCImpl.passcodeServiceImplProvider.get(), singletonCImpl.panicPinServiceImplProvider.get(), singletonCImpl.securityWipeServiceImplProvider.get(), singletonCImpl.userRepositoryImplProvider.get(), singletonCImpl.appLifecycleObserverProvider.get());

          case 10: // com.cymevio.android.presentation.MainViewModel 
          return (T) new MainViewModel(singletonCImpl.callManagerImplProvider.get());

          case 11: // com.cymevio.android.presentation.screens.settings.MessageSettingsViewModel 
          return (T) new MessageSettingsViewModel(singletonCImpl.userPreferencesRepositoryImplProvider.get(), singletonCImpl.messageCleanupServiceProvider.get());

          case 12: // com.cymevio.android.presentation.screens.call.OngoingCallBarViewModel 
          // OngoingCallBarViewModel shares the PictureInPictureController with CallViewModel and
          // CallActivity, so a picture-in-picture change made in one place is visible to the
          // others.
          return (T) new OngoingCallBarViewModel(singletonCImpl.callManagerImplProvider.get(), singletonCImpl.pictureInPictureControllerProvider.get());

          case 13: // com.cymevio.android.presentation.screens.storage.PartnerFilesViewModel 
          return (T) new PartnerFilesViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.messageRepositoryImplProvider.get(), singletonCImpl.contactRepositoryImplProvider.get(), singletonCImpl.fileStorageRepositoryImplProvider.get(), singletonCImpl.fileTransferRepositoryImplProvider.get());

          case 14: // com.cymevio.android.presentation.screens.settings.PasscodeChangeViewModel 
          return (T) new PasscodeChangeViewModel(singletonCImpl.passcodeServiceImplProvider.get());

          case 15: // com.cymevio.android.presentation.screens.profile.ProfileViewModel 
          return (T) new ProfileViewModel(singletonCImpl.userRepositoryImplProvider.get(), singletonCImpl.userPreferencesRepositoryImplProvider.get());

          case 16: // com.cymevio.android.presentation.screens.settings.SecuritySettingsViewModel 
          return (T) new SecuritySettingsViewModel(singletonCImpl.passcodeServiceImplProvider.get(), singletonCImpl.panicPinServiceImplProvider.get(), singletonCImpl.userPreferencesRepositoryImplProvider.get());

          case 17: // com.cymevio.android.presentation.screens.settings.SettingsRootViewModel 
          return (T) new SettingsRootViewModel(singletonCImpl.securityWipeServiceImplProvider.get(), singletonCImpl.auditorReporterProvider.get());

          case 18: // com.cymevio.android.presentation.screens.storage.StorageSettingsViewModel 
          // Both the second and the fourth arguments come from fileStorageRepositoryImplProvider,
          // so the two parameters receive the one FileStorageRepositoryImpl instance.
          return (T) new StorageSettingsViewModel(singletonCImpl.messageRepositoryImplProvider.get(), singletonCImpl.fileStorageRepositoryImplProvider.get(), singletonCImpl.fileTransferRepositoryImplProvider.get(), singletonCImpl.fileStorageRepositoryImplProvider.get());

          case 19: // com.cymevio.android.presentation.screens.chat.VoiceRecorderViewModel 
          // audioRecorderManager() is unscoped, so each VoiceRecorderViewModel owns its own
          // AudioRecorderManager rather than sharing one recorder.
          return (T) new VoiceRecorderViewModel(singletonCImpl.audioRecorderManager());

          // An id outside 0 to 19 can only come from a wiring mismatch and fails at once with an
          // AssertionError carrying the id.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * One per retained-activity scope, created through ActivityRetainedCBuilder; it hands out
   * activity builders and the retained lifecycle, and every ViewModelCImpl built under it points
   * back here.
   */
  private static final class ActivityRetainedCImpl extends PRVCApplication_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    private Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;

      initialize(savedStateHandleHolderParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      // DoubleCheck keeps one ActivityRetainedLifecycle per retained component, so repeated
      // getActivityRetainedLifecycle() calls on this component return the same object, while
      // another retained component gets its own.
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // Every call makes a new ActivityCBuilder; activity components made from this retained
      // component share it as their parent.
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return provideActivityRetainedLifecycleProvider.get();
    }

    /**
     * Switch-based provider for the single retained-scope binding; only id 0 is valid and any
     * other id ends in AssertionError.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Service-level component: its only shown job is member injection of CallForegroundService from
   * singleton providers.
   */
  private static final class ServiceCImpl extends PRVCApplication_HiltComponents.ServiceC {
    private final SingletonCImpl singletonCImpl;

    private final ServiceCImpl serviceCImpl = this;

    private ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;


    }

    @Override
    public void injectCallForegroundService(CallForegroundService callForegroundService) {
      // Public entry delegates to a private helper that returns the instance; the return value is
      // discarded here.
      injectCallForegroundService2(callForegroundService);
    }

    private CallForegroundService injectCallForegroundService2(CallForegroundService instance) {
      // The same CallManagerImpl as CallActivity's, so the notification's End Call hangs up this call.
      CallForegroundService_MembersInjector.injectCallManager(instance, singletonCImpl.callManagerImplProvider.get());
      return instance;
    }
  }

  /**
   * Per-activity component: it supplies the ViewModel factory pieces, builders for fragment and
   * view components, and member injection for CallActivity and MainActivity.
   */
  private static final class ActivityCImpl extends PRVCApplication_HiltComponents.ActivityC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl = this;

    private ActivityCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;


    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Pairs the ViewModel key map with a fresh ViewModelCBuilder rooted at this activity's
      // retained component; Hilt's factory checks a requested class against the keys and uses the
      // builder to make a ViewModel component when it matches.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      // Twenty entries, one per ViewModel, keyed by the same class-name strings as
      // getHiltViewModelMap(), each value from that ViewModel's KeyModule.provide(). Both maps
      // must list the same classes, otherwise a class recognised here could have no provider
      // there.
      return LazyClassKeyMap.<Boolean>of(MapBuilder.<String, Boolean>newMapBuilder(20).put(AccountSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, AccountSettingsViewModel_HiltModules.KeyModule.provide()).put(AddContactViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, AddContactViewModel_HiltModules.KeyModule.provide()).put(CallViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, CallViewModel_HiltModules.KeyModule.provide()).put(ChatInfoViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ChatInfoViewModel_HiltModules.KeyModule.provide()).put(ChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ChatViewModel_HiltModules.KeyModule.provide()).put(ContactDetailsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ContactDetailsViewModel_HiltModules.KeyModule.provide()).put(DataStorageSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, DataStorageSettingsViewModel_HiltModules.KeyModule.provide()).put(FilesListViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, FilesListViewModel_HiltModules.KeyModule.provide()).put(HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, HomeViewModel_HiltModules.KeyModule.provide()).put(LoginViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, LoginViewModel_HiltModules.KeyModule.provide()).put(MainViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, MainViewModel_HiltModules.KeyModule.provide()).put(MessageSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, MessageSettingsViewModel_HiltModules.KeyModule.provide()).put(OngoingCallBarViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, OngoingCallBarViewModel_HiltModules.KeyModule.provide()).put(PartnerFilesViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, PartnerFilesViewModel_HiltModules.KeyModule.provide()).put(PasscodeChangeViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, PasscodeChangeViewModel_HiltModules.KeyModule.provide()).put(ProfileViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ProfileViewModel_HiltModules.KeyModule.provide()).put(SecuritySettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SecuritySettingsViewModel_HiltModules.KeyModule.provide()).put(SettingsRootViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SettingsRootViewModel_HiltModules.KeyModule.provide()).put(StorageSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, StorageSettingsViewModel_HiltModules.KeyModule.provide()).put(VoiceRecorderViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, VoiceRecorderViewModel_HiltModules.KeyModule.provide()).build());
    }

    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      // Returns a new builder per call, rooted at the retained component rather than the activity,
      // so ViewModels outlive this activity component.
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      // New builder per call; the fragment component will point back at this activity component
      // and its ancestors.
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    @Override
    public void injectCallActivity(CallActivity callActivity) {
      injectCallActivity2(callActivity);
    }

    @Override
    public void injectMainActivity(MainActivity mainActivity) {
      injectMainActivity2(mainActivity);
    }

    /**
     * Injects the same CallManagerImpl and PictureInPictureController singletons that
     * CallViewModel receives, so the activity and its ViewModel act on one call and one
     * picture-in-picture state.
     */
    private CallActivity injectCallActivity2(CallActivity instance) {
      CallActivity_MembersInjector.injectCallManager(instance, singletonCImpl.callManagerImplProvider.get());
      CallActivity_MembersInjector.injectPictureInPictureController(instance, singletonCImpl.pictureInPictureControllerProvider.get());
      return instance;
    }

    private MainActivity injectMainActivity2(MainActivity instance) {
      // Getting FailedMessageBannerCoalescer creates MessagingServiceImpl if it does not yet
      // exist, so injecting MainActivity can build the messaging and call stack. The toast
      // coordinator is the same instance registered as a wipe listener.
      MainActivity_MembersInjector.injectFailedMessageBannerCoalescer(instance, singletonCImpl.failedMessageBannerCoalescerProvider.get());
      MainActivity_MembersInjector.injectVerificationFailedToastCoordinator(instance, singletonCImpl.verificationFailedToastCoordinatorProvider.get());
      return instance;
    }
  }

  /**
   * Component for views attached directly to an activity; it keeps its three ancestors and adds no
   * bindings of its own.
   */
  private static final class ViewCImpl extends PRVCApplication_HiltComponents.ViewC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final ViewCImpl viewCImpl = this;

    private ViewCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }
  }

  /**
   * Application-wide component: 105 provider fields, ids 0 to 104, each assigned once during
   * construction. All are memoized by DoubleCheck except the worker factory, which uses
   * SingleCheck, so each singleton type has at most one instance per component.
   */
  private static final class SingletonCImpl extends PRVCApplication_HiltComponents.SingletonC {
    /**
     * Read by every case that needs the application Context or the Application object; it is the
     * only state passed in from outside the graph.
     */
    private final ApplicationContextModule applicationContextModule;

    private final SingletonCImpl singletonCImpl = this;

    private Provider<PRVCDatabase> provideDatabaseProvider;

    private Provider<MessageDao> provideMessageDaoProvider;

    private Provider<ContactDao> provideContactDaoProvider;

    private Provider<MessageRepositoryImpl> messageRepositoryImplProvider;

    private Provider<QueuedFileDao> provideQueuedFileDaoProvider;

    private Provider<FileStorageRepositoryImpl> fileStorageRepositoryImplProvider;

    private Provider<FileTransferRepositoryImpl> fileTransferRepositoryImplProvider;

    private Provider<QueuedMessageDao> provideQueuedMessageDaoProvider;

    private Provider<QueuedMessageRepositoryImpl> queuedMessageRepositoryImplProvider;

    private Provider<CoroutineScope> provideApplicationScopeProvider;

    private Provider<ContactRepositoryImpl> contactRepositoryImplProvider;

    private Provider<InstanceVerificationService> instanceVerificationServiceProvider;

    private Provider<VerificationToastDedupStoreImpl> verificationToastDedupStoreImplProvider;

    private Provider<VerificationFailedToastCoordinator> verificationFailedToastCoordinatorProvider;

    private Provider<HttpLoggingInterceptor> provideLoggingInterceptorProvider;

    private Provider<OkHttpClient> provideOkHttpClientProvider;

    private Provider<NetworkStatusProvider> networkStatusProvider;

    private Provider<SecureRandomJitterClock> secureRandomJitterClockProvider;

    private Provider<PeerJSClientImpl> peerJSClientImplProvider;

    private Provider<KeystoreManagerImpl> keystoreManagerImplProvider;

    private Provider<CryptoKeyProviderImpl> cryptoKeyProviderImplProvider;

    private Provider<PeerIdGeneratorImpl> peerIdGeneratorImplProvider;

    private Provider<UserDao> provideUserDaoProvider;

    private Provider<DataStore<Preferences>> provideUserPreferencesDataStoreProvider;

    private Provider<UserPreferencesRepositoryImpl> userPreferencesRepositoryImplProvider;

    private Provider<UserRepositoryImpl> userRepositoryImplProvider;

    private Provider<NetworkHealthMonitor> networkHealthMonitorProvider;

    private Provider<CoroutineDispatcher> provideDefaultDispatcherProvider;

    private Provider<CodeRotationService> codeRotationServiceProvider;

    private Provider<EncryptionServiceImpl> encryptionServiceImplProvider;

    private Provider<MessagingConnectionManager> messagingConnectionManagerProvider;

    private Provider<RelayKeyExchangeService> relayKeyExchangeServiceProvider;

    private Provider<PeerPresenceManager> peerPresenceManagerProvider;

    private Provider<VerificationProgressTracker> verificationProgressTrackerProvider;

    private Provider<VerificationCrypto> verificationCryptoProvider;

    private Provider<ContentUtilityImpl> contentUtilityImplProvider;

    private Provider<MessagingProtocolImpl> messagingProtocolImplProvider;

    private Provider<FileBackedAuditorLogStore> provideAuditorLogStoreProvider;

    private Provider<Clock> provideAuditorClockProvider;

    private Provider<AuditorNetworkSnapshotImpl> auditorNetworkSnapshotImplProvider;

    private Provider<PeerJSSignalingServerProvider> peerJSSignalingServerProvider;

    private Provider<AndroidDeviceRuntimeStateProvider> androidDeviceRuntimeStateProvider;

    private Provider<VerificationAuditor> verificationAuditorProvider;

    private Provider<BilateralHandshakeService> bilateralHandshakeServiceProvider;

    private Provider<PeerDiscoveryService> peerDiscoveryServiceProvider;

    private Provider<VerifySeenNonceDao> provideVerifySeenNonceDaoProvider;

    private Provider<ReplayNonceRepositoryImpl> replayNonceRepositoryImplProvider;

    private Provider<IdentityRotationBus> identityRotationBusProvider;

    private Provider<ResponderInboundGauge> responderInboundGaugeProvider;

    private Provider<SignalingDecryptorImpl> signalingDecryptorImplProvider;

    private Provider<SignalingEncryptorImpl> signalingEncryptorImplProvider;

    private Provider<SignalingRouter> signalingRouterProvider;

    private Provider<PeerConnectionFactoryProvider> peerConnectionFactoryProvider;

    private Provider<GlareHandler> glareHandlerProvider;

    private Provider<ActiveChatTracker> activeChatTrackerProvider;

    private Provider<MessageNotificationService> messageNotificationServiceProvider;

    private Provider<WalCheckpointProviderImpl> walCheckpointProviderImplProvider;

    private Provider<MessageExpirationService> messageExpirationServiceProvider;

    private Provider<ExpirationSweepWorker_AssistedFactory> expirationSweepWorker_AssistedFactoryProvider;

    private Provider<SignalingConnectionManager> signalingConnectionManagerProvider;

    private Provider<FileQueueManager> fileQueueManagerProvider;

    private Provider<FileStoreForwardService> fileStoreForwardServiceProvider;

    private Provider<RelayTransport> relayTransportProvider;

    private Provider<FileTransferResumeManager> fileTransferResumeManagerProvider;

    private Provider<StoreForwardService> storeForwardServiceProvider;

    private Provider<FileTransferProtocol> fileTransferProtocolProvider;

    private Provider<FileTransferService> fileTransferServiceProvider;

    private Provider<ActiveTransferTracker> activeTransferTrackerProvider;

    private Provider<WebRTCClientImpl> webRTCClientImplProvider;

    private Provider<PRVCAudioManagerImpl> pRVCAudioManagerImplProvider;

    private Provider<CallStateMachine> callStateMachineProvider;

    private Provider<IceRestartManager> iceRestartManagerProvider;

    private Provider<IncomingCallRinger> incomingCallRingerProvider;

    private Provider<RingbackTonePlayer> ringbackTonePlayerProvider;

    private Provider<BandwidthEstimator> bandwidthEstimatorProvider;

    private Provider<CallQualityMonitor> callQualityMonitorProvider;

    private Provider<CallSetupTelemetry> callSetupTelemetryProvider;

    private Provider<CallEndedAuth> callEndedAuthProvider;

    private Provider<InboundTerminationGate> inboundTerminationGateProvider;

    private Provider<CallSessionTokenStore> callSessionTokenStoreProvider;

    private Provider<CallManagerImpl> callManagerImplProvider;

    private Provider<AckTimeoutManager> ackTimeoutManagerProvider;

    private Provider<MessagingServiceImpl> messagingServiceImplProvider;

    private Provider<MessageCleanupService> messageCleanupServiceProvider;

    private Provider<BackgroundConnectionCoordinator> backgroundConnectionCoordinatorProvider;

    private Provider<AppLifecycleObserver> appLifecycleObserverProvider;

    private Provider<DatabaseWiperImpl> databaseWiperImplProvider;

    private Provider<KeystoreWiperImpl> keystoreWiperImplProvider;

    private Provider<FileSendQueueManager> fileSendQueueManagerProvider;

    private Provider<IdentityRotationToastDedupStoreImpl> identityRotationToastDedupStoreImplProvider;

    private Provider<IdentityRotationToastCoordinator> identityRotationToastCoordinatorProvider;

    private Provider<SecurityWipeServiceImpl> securityWipeServiceImplProvider;

    private Provider<DuplicateContactCleanupService> duplicateContactCleanupServiceProvider;

    private Provider<PictureInPictureController> pictureInPictureControllerProvider;

    private Provider<FailedMessageBannerCoalescer> failedMessageBannerCoalescerProvider;

    private Provider<AndroidLogger> androidLoggerProvider;

    private Provider<ChatSessionCoordinator> chatSessionCoordinatorProvider;

    private Provider<ContactCodeResetCoordinator> contactCodeResetCoordinatorProvider;

    private Provider<PasscodeServiceImpl> passcodeServiceImplProvider;

    private Provider<PanicPinServiceImpl> panicPinServiceImplProvider;

    private Provider<AuditorDeviceInfoFactory> auditorDeviceInfoFactoryProvider;

    private Provider<String> provideAuditorRecipientProvider;

    private Provider<Boolean> provideAuditorRecipientLockedProvider;

    private Provider<ContactDiagnosticSnapshotter> contactDiagnosticSnapshotterProvider;

    private Provider<AuditorReporter> auditorReporterProvider;

    private SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      // The five initialize steps only create provider objects and never call get(), so
      // construction builds no service. Three fields start as DelegateFactory placeholders and
      // receive their real provider through setDelegate in a later step; all three are filled
      // before the constructor returns, so no later get() finds an empty placeholder.
      initialize(applicationContextModuleParam);
      initialize2(applicationContextModuleParam);
      initialize3(applicationContextModuleParam);
      initialize4(applicationContextModuleParam);
      initialize5(applicationContextModuleParam);

    }

    /**
     * Maps the worker's fully qualified class name to its factory provider; the key must equal the
     * name WorkManager passes, because the worker factory looks workers up by that string.
     * ExpirationSweepWorker is the only entry.
     */
    private Map<String, javax.inject.Provider<WorkerAssistedFactory<? extends ListenableWorker>>> mapOfStringAndProviderOfWorkerAssistedFactoryOf() {
      return Collections.<String, javax.inject.Provider<WorkerAssistedFactory<? extends ListenableWorker>>>singletonMap("com.cymevio.android.service.messaging.ExpirationSweepWorker", ((Provider) expirationSweepWorker_AssistedFactoryProvider));
    }

    private HiltWorkerFactory hiltWorkerFactory() {
      // Unscoped: a new HiltWorkerFactory around a new map on each call. Building it only captures
      // the provider, so no worker factory or service is created until a worker is requested.
      return WorkerFactoryModule_ProvideFactoryFactory.provideFactory(mapOfStringAndProviderOfWorkerAssistedFactoryOf());
    }

    private Set<WipeLifecycleListener> setOfWipeLifecycleListener() {
      // Builds a new eleven-element set on each call, calling get() on every listener's provider,
      // so any of these singletons not yet created is built now, including CallManagerImpl and the
      // signaling stack. SetBuilder rejects a null contribution, and being a Set, the same object
      // added twice would count once.
      return SetBuilder.<WipeLifecycleListener>newSetBuilder(11).add(provideAuditorLogStoreProvider.get()).add(signalingConnectionManagerProvider.get()).add(signalingRouterProvider.get()).add(callStateMachineProvider.get()).add(callManagerImplProvider.get()).add(codeRotationServiceProvider.get()).add(bilateralHandshakeServiceProvider.get()).add(fileTransferResumeManagerProvider.get()).add(fileSendQueueManagerProvider.get()).add(verificationFailedToastCoordinatorProvider.get()).add(identityRotationToastCoordinatorProvider.get()).build();
    }

    private AudioRecorderManager audioRecorderManager() {
      // Unscoped: each call wraps the Application in a new AudioRecorderManager, which is why
      // recorder state is never shared between ViewModels.
      return new AudioRecorderManager(ApplicationContextModule_ProvideApplicationFactory.provideApplication(applicationContextModule));
    }

    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      // Assignment order is not id order; for example messageRepositoryImplProvider gets id 2
      // after the database and DAO providers get ids 3 to 5. Order does not affect construction,
      // because each SwitchingProvider reads sibling fields only when its get() runs.
      this.provideDatabaseProvider = DoubleCheck.provider(new SwitchingProvider<PRVCDatabase>(singletonCImpl, 3));
      this.provideMessageDaoProvider = DoubleCheck.provider(new SwitchingProvider<MessageDao>(singletonCImpl, 4));
      this.provideContactDaoProvider = DoubleCheck.provider(new SwitchingProvider<ContactDao>(singletonCImpl, 5));
      this.messageRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<MessageRepositoryImpl>(singletonCImpl, 2));
      this.provideQueuedFileDaoProvider = DoubleCheck.provider(new SwitchingProvider<QueuedFileDao>(singletonCImpl, 9));
      this.fileStorageRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<FileStorageRepositoryImpl>(singletonCImpl, 10));
      this.fileTransferRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<FileTransferRepositoryImpl>(singletonCImpl, 8));
      this.provideQueuedMessageDaoProvider = DoubleCheck.provider(new SwitchingProvider<QueuedMessageDao>(singletonCImpl, 12));
      this.queuedMessageRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<QueuedMessageRepositoryImpl>(singletonCImpl, 11));
      this.provideApplicationScopeProvider = DoubleCheck.provider(new SwitchingProvider<CoroutineScope>(singletonCImpl, 14));
      // ContactRepositoryImpl sits in a cycle with MessagingConnectionManager and several identity
      // services, so this field first holds an empty DelegateFactory that the real provider is
      // later installed into by setDelegate in initialize3; a get() on it before then would throw
      // IllegalStateException.
      this.contactRepositoryImplProvider = new DelegateFactory<>();
      this.instanceVerificationServiceProvider = DoubleCheck.provider(new SwitchingProvider<InstanceVerificationService>(singletonCImpl, 15));
      this.verificationToastDedupStoreImplProvider = DoubleCheck.provider(new SwitchingProvider<VerificationToastDedupStoreImpl>(singletonCImpl, 16));
      this.verificationFailedToastCoordinatorProvider = DoubleCheck.provider(new SwitchingProvider<VerificationFailedToastCoordinator>(singletonCImpl, 13));
      this.provideLoggingInterceptorProvider = DoubleCheck.provider(new SwitchingProvider<HttpLoggingInterceptor>(singletonCImpl, 20));
      // The OkHttpClient is built from the logging interceptor provider and memoized, so
      // PeerJSClientImpl and PeerDiscoveryService share one client and its connection pool.
      this.provideOkHttpClientProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 19));
      this.networkStatusProvider = DoubleCheck.provider(new SwitchingProvider<NetworkStatusProvider>(singletonCImpl, 21));
      this.secureRandomJitterClockProvider = DoubleCheck.provider(new SwitchingProvider<SecureRandomJitterClock>(singletonCImpl, 22));
      this.peerJSClientImplProvider = DoubleCheck.provider(new SwitchingProvider<PeerJSClientImpl>(singletonCImpl, 18));
      this.keystoreManagerImplProvider = DoubleCheck.provider(new SwitchingProvider<KeystoreManagerImpl>(singletonCImpl, 25));
      this.cryptoKeyProviderImplProvider = DoubleCheck.provider(new SwitchingProvider<CryptoKeyProviderImpl>(singletonCImpl, 24));
      // The key chain runs KeystoreManagerImpl, then CryptoKeyProviderImpl, then
      // PeerIdGeneratorImpl; each wraps the previous single instance, so every peer id derives
      // from the same key manager.
      this.peerIdGeneratorImplProvider = DoubleCheck.provider(new SwitchingProvider<PeerIdGeneratorImpl>(singletonCImpl, 23));
      this.provideUserDaoProvider = DoubleCheck.provider(new SwitchingProvider<UserDao>(singletonCImpl, 29));
      this.provideUserPreferencesDataStoreProvider = DoubleCheck.provider(new SwitchingProvider<DataStore<Preferences>>(singletonCImpl, 31));
      this.userPreferencesRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<UserPreferencesRepositoryImpl>(singletonCImpl, 30));
    }

    @SuppressWarnings("unchecked")
    private void initialize2(final ApplicationContextModule applicationContextModuleParam) {
      this.userRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<UserRepositoryImpl>(singletonCImpl, 28));
      this.networkHealthMonitorProvider = DoubleCheck.provider(new SwitchingProvider<NetworkHealthMonitor>(singletonCImpl, 32));
      this.provideDefaultDispatcherProvider = DoubleCheck.provider(new SwitchingProvider<CoroutineDispatcher>(singletonCImpl, 34));
      this.codeRotationServiceProvider = DoubleCheck.provider(new SwitchingProvider<CodeRotationService>(singletonCImpl, 33));
      this.encryptionServiceImplProvider = DoubleCheck.provider(new SwitchingProvider<EncryptionServiceImpl>(singletonCImpl, 36));
      // Placeholder for MessagingConnectionManager, whose constructor needs PeerPresenceManager
      // and ContactRepositoryImpl, which in turn reach back to it through Lazy arguments.
      this.messagingConnectionManagerProvider = new DelegateFactory<>();
      this.relayKeyExchangeServiceProvider = DoubleCheck.provider(new SwitchingProvider<RelayKeyExchangeService>(singletonCImpl, 35));
      // Placeholder for PeerPresenceManager until the end of initialize2, where its real provider
      // is installed.
      this.peerPresenceManagerProvider = new DelegateFactory<>();
      this.verificationProgressTrackerProvider = DoubleCheck.provider(new SwitchingProvider<VerificationProgressTracker>(singletonCImpl, 37));
      this.verificationCryptoProvider = DoubleCheck.provider(new SwitchingProvider<VerificationCrypto>(singletonCImpl, 39));
      this.contentUtilityImplProvider = DoubleCheck.provider(new SwitchingProvider<ContentUtilityImpl>(singletonCImpl, 41));
      this.messagingProtocolImplProvider = DoubleCheck.provider(new SwitchingProvider<MessagingProtocolImpl>(singletonCImpl, 40));
      this.provideAuditorLogStoreProvider = DoubleCheck.provider(new SwitchingProvider<FileBackedAuditorLogStore>(singletonCImpl, 43));
      this.provideAuditorClockProvider = DoubleCheck.provider(new SwitchingProvider<Clock>(singletonCImpl, 44));
      this.auditorNetworkSnapshotImplProvider = DoubleCheck.provider(new SwitchingProvider<AuditorNetworkSnapshotImpl>(singletonCImpl, 45));
      this.peerJSSignalingServerProvider = DoubleCheck.provider(new SwitchingProvider<PeerJSSignalingServerProvider>(singletonCImpl, 46));
      this.androidDeviceRuntimeStateProvider = DoubleCheck.provider(new SwitchingProvider<AndroidDeviceRuntimeStateProvider>(singletonCImpl, 47));
      this.verificationAuditorProvider = DoubleCheck.provider(new SwitchingProvider<VerificationAuditor>(singletonCImpl, 42));
      this.provideVerifySeenNonceDaoProvider = DoubleCheck.provider(new SwitchingProvider<VerifySeenNonceDao>(singletonCImpl, 49));
      this.replayNonceRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<ReplayNonceRepositoryImpl>(singletonCImpl, 48));
      this.identityRotationBusProvider = DoubleCheck.provider(new SwitchingProvider<IdentityRotationBus>(singletonCImpl, 50));
      this.responderInboundGaugeProvider = DoubleCheck.provider(new SwitchingProvider<ResponderInboundGauge>(singletonCImpl, 51));
      this.bilateralHandshakeServiceProvider = DoubleCheck.provider(new SwitchingProvider<BilateralHandshakeService>(singletonCImpl, 38));
      this.peerDiscoveryServiceProvider = DoubleCheck.provider(new SwitchingProvider<PeerDiscoveryService>(singletonCImpl, 27));
      // PeerPresenceManager and PeerDiscoveryService depend on each other. PeerDiscoveryService
      // takes a Lazy of this provider, so if presence is requested first it builds discovery
      // directly, and if discovery is requested first the Lazy defers presence, so neither
      // constructor re-enters the other.
      DelegateFactory.setDelegate(peerPresenceManagerProvider, DoubleCheck.provider(new SwitchingProvider<PeerPresenceManager>(singletonCImpl, 26)));
    }

    @SuppressWarnings("unchecked")
    private void initialize3(final ApplicationContextModule applicationContextModuleParam) {
      this.signalingDecryptorImplProvider = DoubleCheck.provider(new SwitchingProvider<SignalingDecryptorImpl>(singletonCImpl, 52));
      this.signalingEncryptorImplProvider = DoubleCheck.provider(new SwitchingProvider<SignalingEncryptorImpl>(singletonCImpl, 53));
      this.signalingRouterProvider = DoubleCheck.provider(new SwitchingProvider<SignalingRouter>(singletonCImpl, 54));
      this.peerConnectionFactoryProvider = DoubleCheck.provider(new SwitchingProvider<PeerConnectionFactoryProvider>(singletonCImpl, 55));
      this.glareHandlerProvider = DoubleCheck.provider(new SwitchingProvider<GlareHandler>(singletonCImpl, 56));
      // Worked case: if ContactRepositoryImpl is requested first, case 7 wraps this provider in
      // DoubleCheck.lazy without calling it; MessagingConnectionManager is built only when the
      // repository first uses that Lazy, and its own constructor then receives the already cached
      // repository.
      DelegateFactory.setDelegate(messagingConnectionManagerProvider, DoubleCheck.provider(new SwitchingProvider<MessagingConnectionManager>(singletonCImpl, 17)));
      // Installed after the MessagingConnectionManager delegate but before anything can call
      // get(), because the constructor is still running; both placeholders are therefore filled
      // before first use.
      DelegateFactory.setDelegate(contactRepositoryImplProvider, DoubleCheck.provider(new SwitchingProvider<ContactRepositoryImpl>(singletonCImpl, 7)));
      this.activeChatTrackerProvider = DoubleCheck.provider(new SwitchingProvider<ActiveChatTracker>(singletonCImpl, 57));
      this.messageNotificationServiceProvider = DoubleCheck.provider(new SwitchingProvider<MessageNotificationService>(singletonCImpl, 6));
      this.walCheckpointProviderImplProvider = DoubleCheck.provider(new SwitchingProvider<WalCheckpointProviderImpl>(singletonCImpl, 58));
      this.messageExpirationServiceProvider = DoubleCheck.provider(new SwitchingProvider<MessageExpirationService>(singletonCImpl, 1));
      // SingleCheck caches without locking, so concurrent first calls could each build a factory;
      // the factory holds no state beyond the component reference, so any of them creates
      // equivalent workers.
      this.expirationSweepWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<ExpirationSweepWorker_AssistedFactory>(singletonCImpl, 0));
      this.signalingConnectionManagerProvider = DoubleCheck.provider(new SwitchingProvider<SignalingConnectionManager>(singletonCImpl, 60));
      this.fileQueueManagerProvider = DoubleCheck.provider(new SwitchingProvider<FileQueueManager>(singletonCImpl, 64));
      this.fileStoreForwardServiceProvider = DoubleCheck.provider(new SwitchingProvider<FileStoreForwardService>(singletonCImpl, 63));
      this.relayTransportProvider = DoubleCheck.provider(new SwitchingProvider<RelayTransport>(singletonCImpl, 65));
      this.fileTransferResumeManagerProvider = DoubleCheck.provider(new SwitchingProvider<FileTransferResumeManager>(singletonCImpl, 66));
      this.storeForwardServiceProvider = DoubleCheck.provider(new SwitchingProvider<StoreForwardService>(singletonCImpl, 62));
      this.fileTransferProtocolProvider = DoubleCheck.provider(new SwitchingProvider<FileTransferProtocol>(singletonCImpl, 68));
      this.fileTransferServiceProvider = DoubleCheck.provider(new SwitchingProvider<FileTransferService>(singletonCImpl, 67));
      this.activeTransferTrackerProvider = DoubleCheck.provider(new SwitchingProvider<ActiveTransferTracker>(singletonCImpl, 69));
      this.webRTCClientImplProvider = DoubleCheck.provider(new SwitchingProvider<WebRTCClientImpl>(singletonCImpl, 71));
      this.pRVCAudioManagerImplProvider = DoubleCheck.provider(new SwitchingProvider<PRVCAudioManagerImpl>(singletonCImpl, 72));
      // CallStateMachine is memoized and also registered as a wipe listener, so the instance the
      // call manager drives is the same one that is notified on wipe.
      this.callStateMachineProvider = DoubleCheck.provider(new SwitchingProvider<CallStateMachine>(singletonCImpl, 73));
      this.iceRestartManagerProvider = DoubleCheck.provider(new SwitchingProvider<IceRestartManager>(singletonCImpl, 74));
    }

    @SuppressWarnings("unchecked")
    private void initialize4(final ApplicationContextModule applicationContextModuleParam) {
      // The call-related singletons are installed here, ahead of callManagerImplProvider; the
      // order carries no dependency, since nothing is created until the first get().
      this.incomingCallRingerProvider = DoubleCheck.provider(new SwitchingProvider<IncomingCallRinger>(singletonCImpl, 75));
      this.ringbackTonePlayerProvider = DoubleCheck.provider(new SwitchingProvider<RingbackTonePlayer>(singletonCImpl, 76));
      this.bandwidthEstimatorProvider = DoubleCheck.provider(new SwitchingProvider<BandwidthEstimator>(singletonCImpl, 78));
      this.callQualityMonitorProvider = DoubleCheck.provider(new SwitchingProvider<CallQualityMonitor>(singletonCImpl, 77));
      this.callSetupTelemetryProvider = DoubleCheck.provider(new SwitchingProvider<CallSetupTelemetry>(singletonCImpl, 79));
      this.callEndedAuthProvider = DoubleCheck.provider(new SwitchingProvider<CallEndedAuth>(singletonCImpl, 80));
      this.inboundTerminationGateProvider = DoubleCheck.provider(new SwitchingProvider<InboundTerminationGate>(singletonCImpl, 81));
      this.callSessionTokenStoreProvider = DoubleCheck.provider(new SwitchingProvider<CallSessionTokenStore>(singletonCImpl, 82));
      // CallManagerImpl is requested eagerly by MessagingServiceImpl,
      // BackgroundConnectionCoordinator and the wipe set, so it is usually created well before any
      // call screen opens.
      this.callManagerImplProvider = DoubleCheck.provider(new SwitchingProvider<CallManagerImpl>(singletonCImpl, 70));
      this.ackTimeoutManagerProvider = DoubleCheck.provider(new SwitchingProvider<AckTimeoutManager>(singletonCImpl, 83));
      this.messagingServiceImplProvider = DoubleCheck.provider(new SwitchingProvider<MessagingServiceImpl>(singletonCImpl, 61));
      this.messageCleanupServiceProvider = DoubleCheck.provider(new SwitchingProvider<MessageCleanupService>(singletonCImpl, 84));
      this.backgroundConnectionCoordinatorProvider = DoubleCheck.provider(new SwitchingProvider<BackgroundConnectionCoordinator>(singletonCImpl, 85));
      this.appLifecycleObserverProvider = DoubleCheck.provider(new SwitchingProvider<AppLifecycleObserver>(singletonCImpl, 59));
      this.databaseWiperImplProvider = DoubleCheck.provider(new SwitchingProvider<DatabaseWiperImpl>(singletonCImpl, 87));
      this.keystoreWiperImplProvider = DoubleCheck.provider(new SwitchingProvider<KeystoreWiperImpl>(singletonCImpl, 88));
      this.fileSendQueueManagerProvider = DoubleCheck.provider(new SwitchingProvider<FileSendQueueManager>(singletonCImpl, 89));
      this.identityRotationToastDedupStoreImplProvider = DoubleCheck.provider(new SwitchingProvider<IdentityRotationToastDedupStoreImpl>(singletonCImpl, 91));
      this.identityRotationToastCoordinatorProvider = DoubleCheck.provider(new SwitchingProvider<IdentityRotationToastCoordinator>(singletonCImpl, 90));
      // SecurityWipeServiceImpl is memoized, which makes the wipe-listener set be built only once,
      // the first time this provider is resolved.
      this.securityWipeServiceImplProvider = DoubleCheck.provider(new SwitchingProvider<SecurityWipeServiceImpl>(singletonCImpl, 86));
      this.duplicateContactCleanupServiceProvider = DoubleCheck.provider(new SwitchingProvider<DuplicateContactCleanupService>(singletonCImpl, 92));
      this.pictureInPictureControllerProvider = DoubleCheck.provider(new SwitchingProvider<PictureInPictureController>(singletonCImpl, 93));
      this.failedMessageBannerCoalescerProvider = DoubleCheck.provider(new SwitchingProvider<FailedMessageBannerCoalescer>(singletonCImpl, 94));
      this.androidLoggerProvider = DoubleCheck.provider(new SwitchingProvider<AndroidLogger>(singletonCImpl, 95));
      this.chatSessionCoordinatorProvider = DoubleCheck.provider(new SwitchingProvider<ChatSessionCoordinator>(singletonCImpl, 96));
    }

    @SuppressWarnings("unchecked")
    private void initialize5(final ApplicationContextModule applicationContextModuleParam) {
      // Installs the remaining singletons, including the five auditor-reporting bindings whose ids
      // run from 100 to 104 and are therefore served by get1().
      this.contactCodeResetCoordinatorProvider = DoubleCheck.provider(new SwitchingProvider<ContactCodeResetCoordinator>(singletonCImpl, 97));
      this.passcodeServiceImplProvider = DoubleCheck.provider(new SwitchingProvider<PasscodeServiceImpl>(singletonCImpl, 98));
      this.panicPinServiceImplProvider = DoubleCheck.provider(new SwitchingProvider<PanicPinServiceImpl>(singletonCImpl, 99));
      this.auditorDeviceInfoFactoryProvider = DoubleCheck.provider(new SwitchingProvider<AuditorDeviceInfoFactory>(singletonCImpl, 101));
      this.provideAuditorRecipientProvider = DoubleCheck.provider(new SwitchingProvider<String>(singletonCImpl, 102));
      this.provideAuditorRecipientLockedProvider = DoubleCheck.provider(new SwitchingProvider<Boolean>(singletonCImpl, 103));
      this.contactDiagnosticSnapshotterProvider = DoubleCheck.provider(new SwitchingProvider<ContactDiagnosticSnapshotter>(singletonCImpl, 104));
      this.auditorReporterProvider = DoubleCheck.provider(new SwitchingProvider<AuditorReporter>(singletonCImpl, 100));
    }

    @Override
    public void injectPRVCApplication(PRVCApplication pRVCApplication) {
      // The public injection entry delegates to the helper; its return value is discarded.
      injectPRVCApplication2(pRVCApplication);
    }

    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      // No binding contributes to this set, so it is always empty and no module here overrides
      // Hilt's setting for fragment contexts.
      return Collections.<Boolean>emptySet();
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      // Each call returns a new builder; every retained component built from it shares this
      // singleton graph.
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      return new ServiceCBuilder(singletonCImpl);
    }

    private PRVCApplication injectPRVCApplication2(PRVCApplication instance) {
      // Injecting the application forces much of the graph into being: AppLifecycleObserver alone
      // requires signaling, presence, discovery, messaging, cleanup, code rotation, ack timeout
      // and background-connection singletons, and MessagingServiceImpl pulls in the call stack.
      // The worker factory is set first and only captures a provider.
      PRVCApplication_MembersInjector.injectWorkerFactory(instance, hiltWorkerFactory());
      PRVCApplication_MembersInjector.injectAppLifecycleObserver(instance, appLifecycleObserverProvider.get());
      PRVCApplication_MembersInjector.injectSecurityWipeService(instance, securityWipeServiceImplProvider.get());
      PRVCApplication_MembersInjector.injectDuplicateContactCleanupService(instance, duplicateContactCleanupServiceProvider.get());
      PRVCApplication_MembersInjector.injectDeviceRuntimeStateProvider(instance, androidDeviceRuntimeStateProvider.get());
      return instance;
    }

    /**
     * One class serves all 105 singleton bindings: each instance knows only its id and the
     * component, and get() routes ids below 100 to get0() and the rest to get1(), where a switch
     * calls the matching constructor or module method.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      private T get0() {
        // Arguments are read through sibling providers at the moment of construction; a
        // DoubleCheck.lazy argument postpones that read until the constructed object first uses
        // it, which is how the cycles through ContactRepositoryImpl, MessagingConnectionManager,
        // PeerPresenceManager, VerificationProgressTracker and BilateralHandshakeService are cut.
        switch (id) {
          case 0: // com.cymevio.android.service.messaging.ExpirationSweepWorker_AssistedFactory 
          // The factory itself holds nothing; each create() builds a new ExpirationSweepWorker
          // from WorkManager's context and parameters plus the MessageExpirationService and
          // ReplayNonceRepositoryImpl singletons.
          return (T) new ExpirationSweepWorker_AssistedFactory() {
            @Override
            public ExpirationSweepWorker create(Context appContext, WorkerParameters workerParams) {
              return new ExpirationSweepWorker(appContext, workerParams, singletonCImpl.messageExpirationServiceProvider.get(), singletonCImpl.replayNonceRepositoryImplProvider.get());
            }
          };

          case 1: // com.cymevio.android.service.messaging.MessageExpirationService 
          return (T) new MessageExpirationService(singletonCImpl.messageRepositoryImplProvider.get(), singletonCImpl.messageNotificationServiceProvider.get(), singletonCImpl.walCheckpointProviderImplProvider.get());

          case 2: // com.cymevio.android.data.repository.MessageRepositoryImpl 
          // The repository, the message DAO and the contact DAO all come from the same database
          // instance, because providers 4 and 5 also read provideDatabaseProvider.
          return (T) new MessageRepositoryImpl(singletonCImpl.provideDatabaseProvider.get(), singletonCImpl.provideMessageDaoProvider.get(), singletonCImpl.provideContactDaoProvider.get());

          case 3: // com.cymevio.android.data.local.database.PRVCDatabase 
          // Built once from the application Context; every DAO, WalCheckpointProviderImpl and
          // DatabaseWiperImpl read this single instance, so they all act on the same open
          // database.
          return (T) DatabaseModule_ProvideDatabaseFactory.provideDatabase(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 4: // com.cymevio.android.data.local.database.dao.MessageDao 
          return (T) DatabaseModule_ProvideMessageDaoFactory.provideMessageDao(singletonCImpl.provideDatabaseProvider.get());

          case 5: // com.cymevio.android.data.local.database.dao.ContactDao 
          return (T) DatabaseModule_ProvideContactDaoFactory.provideContactDao(singletonCImpl.provideDatabaseProvider.get());

          case 6: // com.cymevio.android.service.notification.MessageNotificationService 
          // The notification service and ChatSessionCoordinator share one ActiveChatTracker, so
          // the chat marked as active by one is the chat the other sees.
          return (T) new MessageNotificationService(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.contactRepositoryImplProvider.get(), singletonCImpl.activeChatTrackerProvider.get());

          case 7: // com.cymevio.android.data.repository.ContactRepositoryImpl 
          // Eleven arguments: the fourth and sixth both come from
          // fileStorageRepositoryImplProvider and are the same instance, and the last four are
          // Lazy, so building the repository never builds the toast coordinator, messaging
          // connection manager, handshake service or relay key exchange.
          return (T) new ContactRepositoryImpl(singletonCImpl.provideContactDaoProvider.get(), singletonCImpl.provideMessageDaoProvider.get(), singletonCImpl.fileTransferRepositoryImplProvider.get(), singletonCImpl.fileStorageRepositoryImplProvider.get(), singletonCImpl.queuedMessageRepositoryImplProvider.get(), singletonCImpl.fileStorageRepositoryImplProvider.get(), singletonCImpl.provideDatabaseProvider.get(), DoubleCheck.lazy(singletonCImpl.verificationFailedToastCoordinatorProvider), DoubleCheck.lazy(singletonCImpl.messagingConnectionManagerProvider), DoubleCheck.lazy(singletonCImpl.bilateralHandshakeServiceProvider), DoubleCheck.lazy(singletonCImpl.relayKeyExchangeServiceProvider));

          case 8: // com.cymevio.android.data.repository.FileTransferRepositoryImpl 
          return (T) new FileTransferRepositoryImpl(singletonCImpl.provideQueuedFileDaoProvider.get(), singletonCImpl.fileStorageRepositoryImplProvider.get());

          case 9: // com.cymevio.android.data.local.database.dao.QueuedFileDao 
          return (T) DatabaseModule_ProvideQueuedFileDaoFactory.provideQueuedFileDao(singletonCImpl.provideDatabaseProvider.get());

          case 10: // com.cymevio.android.data.repository.FileStorageRepositoryImpl 
          return (T) new FileStorageRepositoryImpl(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 11: // com.cymevio.android.data.repository.QueuedMessageRepositoryImpl 
          return (T) new QueuedMessageRepositoryImpl(singletonCImpl.provideQueuedMessageDaoProvider.get());

          case 12: // com.cymevio.android.data.local.database.dao.QueuedMessageDao 
          return (T) DatabaseModule_ProvideQueuedMessageDaoFactory.provideQueuedMessageDao(singletonCImpl.provideDatabaseProvider.get());

          case 13: // com.cymevio.android.presentation.state.VerificationFailedToastCoordinator 
          // Runs on the shared application CoroutineScope; as a wipe listener and a MainActivity
          // field it is the same instance in both roles.
          return (T) new VerificationFailedToastCoordinator(singletonCImpl.provideApplicationScopeProvider.get(), singletonCImpl.instanceVerificationServiceProvider.get(), singletonCImpl.verificationToastDedupStoreImplProvider.get());

          case 14: // kotlinx.coroutines.CoroutineScope 
          // One application CoroutineScope, shared by the toast coordinators,
          // VerificationProgressTracker, AckTimeoutManager, BackgroundConnectionCoordinator,
          // DuplicateContactCleanupService and FailedMessageBannerCoalescer.
          return (T) CoroutineModule_ProvideApplicationScopeFactory.provideApplicationScope();

          case 15: // com.cymevio.android.service.identity.InstanceVerificationService 
          return (T) new InstanceVerificationService(singletonCImpl.contactRepositoryImplProvider.get());

          case 16: // com.cymevio.android.data.repository.VerificationToastDedupStoreImpl 
          return (T) new VerificationToastDedupStoreImpl(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 17: // com.cymevio.android.service.messaging.MessagingConnectionManager 
          // Takes presence, discovery and contact repository eagerly and only the relay key
          // exchange lazily; this is the construction the DelegateFactory for this type waits on.
          return (T) new MessagingConnectionManager(singletonCImpl.peerJSClientImplProvider.get(), singletonCImpl.peerIdGeneratorImplProvider.get(), singletonCImpl.peerPresenceManagerProvider.get(), singletonCImpl.peerDiscoveryServiceProvider.get(), singletonCImpl.contactRepositoryImplProvider.get(), singletonCImpl.signalingDecryptorImplProvider.get(), singletonCImpl.signalingEncryptorImplProvider.get(), singletonCImpl.signalingRouterProvider.get(), singletonCImpl.peerConnectionFactoryProvider.get(), singletonCImpl.glareHandlerProvider.get(), DoubleCheck.lazy(singletonCImpl.relayKeyExchangeServiceProvider), singletonCImpl.responderInboundGaugeProvider.get());

          case 18: // com.cymevio.android.data.remote.signaling.PeerJSClientImpl 
          // PeerJSClientImpl is shared by presence, routing, relay transport, calls, lifecycle and
          // auditor bindings, so they all use one signaling client and its connection state.
          return (T) new PeerJSClientImpl(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideOkHttpClientProvider.get(), singletonCImpl.networkStatusProvider.get(), singletonCImpl.secureRandomJitterClockProvider.get());

          case 19: // okhttp3.OkHttpClient 
          return (T) NetworkModule_ProvideOkHttpClientFactory.provideOkHttpClient(singletonCImpl.provideLoggingInterceptorProvider.get());

          case 20: // okhttp3.logging.HttpLoggingInterceptor 
          return (T) NetworkModule_ProvideLoggingInterceptorFactory.provideLoggingInterceptor();

          case 21: // com.cymevio.android.util.NetworkStatusProvider 
          return (T) new NetworkStatusProvider(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 22: // com.cymevio.android.util.SecureRandomJitterClock 
          // SecureRandomJitterClock is shared by PeerJSClientImpl, PeerDiscoveryService and
          // IceRestartManager.
          return (T) new SecureRandomJitterClock();

          case 23: // com.cymevio.android.data.remote.signaling.PeerIdGeneratorImpl 
          return (T) new PeerIdGeneratorImpl(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.cryptoKeyProviderImplProvider.get());

          case 24: // com.cymevio.android.data.repository.CryptoKeyProviderImpl 
          return (T) new CryptoKeyProviderImpl(singletonCImpl.keystoreManagerImplProvider.get());

          case 25: // com.cymevio.android.data.local.keystore.KeystoreManagerImpl 
          // KeystoreManagerImpl is also the object KeystoreWiperImpl wraps, so a wipe acts on the
          // same key manager that supplies keys.
          return (T) new KeystoreManagerImpl();

          case 26: // com.cymevio.android.service.signaling.PeerPresenceManager 
          return (T) new PeerPresenceManager(singletonCImpl.peerJSClientImplProvider.get(), singletonCImpl.peerIdGeneratorImplProvider.get(), singletonCImpl.contactRepositoryImplProvider.get(), singletonCImpl.peerDiscoveryServiceProvider.get());

          case 27: // com.cymevio.android.service.signaling.PeerDiscoveryService 
          // Fourteen arguments, four of them Lazy: the messaging connection manager, presence
          // manager, progress tracker and handshake service; the remaining ten, including the
          // verification auditor, are created eagerly here if needed.
          return (T) new PeerDiscoveryService(singletonCImpl.peerIdGeneratorImplProvider.get(), singletonCImpl.contactRepositoryImplProvider.get(), singletonCImpl.userRepositoryImplProvider.get(), singletonCImpl.provideOkHttpClientProvider.get(), singletonCImpl.networkHealthMonitorProvider.get(), singletonCImpl.codeRotationServiceProvider.get(), singletonCImpl.relayKeyExchangeServiceProvider.get(), DoubleCheck.lazy(singletonCImpl.messagingConnectionManagerProvider), singletonCImpl.instanceVerificationServiceProvider.get(), DoubleCheck.lazy(singletonCImpl.peerPresenceManagerProvider), singletonCImpl.secureRandomJitterClockProvider.get(), DoubleCheck.lazy(singletonCImpl.verificationProgressTrackerProvider), DoubleCheck.lazy(singletonCImpl.bilateralHandshakeServiceProvider), singletonCImpl.verificationAuditorProvider.get());

          case 28: // com.cymevio.android.data.repository.UserRepositoryImpl 
          // UserRepositoryImpl combines the user DAO, the preferences repository and the key
          // provider, each a single shared instance.
          return (T) new UserRepositoryImpl(singletonCImpl.provideUserDaoProvider.get(), singletonCImpl.userPreferencesRepositoryImplProvider.get(), singletonCImpl.cryptoKeyProviderImplProvider.get());

          case 29: // com.cymevio.android.data.local.database.dao.UserDao 
          return (T) DatabaseModule_ProvideUserDaoFactory.provideUserDao(singletonCImpl.provideDatabaseProvider.get());

          case 30: // com.cymevio.android.data.local.datastore.UserPreferencesRepositoryImpl 
          return (T) new UserPreferencesRepositoryImpl(singletonCImpl.provideUserPreferencesDataStoreProvider.get());

          case 31: // androidx.datastore.core.DataStore<androidx.datastore.preferences.core.Preferences> 
          // Memoization keeps one DataStore for the user preferences, as DataStore expects a
          // single active instance per file; UserPreferencesRepositoryImpl is its only direct user
          // here.
          return (T) DataStoreModule_ProvideUserPreferencesDataStoreFactory.provideUserPreferencesDataStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 32: // com.cymevio.android.service.signaling.NetworkHealthMonitor 
          return (T) new NetworkHealthMonitor();

          case 33: // com.cymevio.android.service.identity.CodeRotationService 
          // CodeRotationService receives the dispatcher provided by DataStoreModule, the same
          // single instance memoized under id 34.
          return (T) new CodeRotationService(singletonCImpl.userRepositoryImplProvider.get(), singletonCImpl.userPreferencesRepositoryImplProvider.get(), singletonCImpl.provideDefaultDispatcherProvider.get());

          case 34: // kotlinx.coroutines.CoroutineDispatcher 
          return (T) DataStoreModule_ProvideDefaultDispatcherFactory.provideDefaultDispatcher();

          case 35: // com.cymevio.android.service.messaging.RelayKeyExchangeService 
          // The messaging connection manager is taken lazily, so relay key exchange can be built
          // while MessagingConnectionManager is still being resolved.
          return (T) new RelayKeyExchangeService(singletonCImpl.encryptionServiceImplProvider.get(), singletonCImpl.contactRepositoryImplProvider.get(), singletonCImpl.userPreferencesRepositoryImplProvider.get(), singletonCImpl.userRepositoryImplProvider.get(), DoubleCheck.lazy(singletonCImpl.messagingConnectionManagerProvider), singletonCImpl.cryptoKeyProviderImplProvider.get(), singletonCImpl.instanceVerificationServiceProvider.get());

          case 36: // com.cymevio.android.service.encryption.EncryptionServiceImpl 
          return (T) new EncryptionServiceImpl();

          case 37: // com.cymevio.android.service.identity.VerificationProgressTracker 
          // VerificationProgressTracker is reached lazily from PeerDiscoveryService and
          // BilateralHandshakeService, so it is created on first use of those Lazy handles.
          return (T) new VerificationProgressTracker(singletonCImpl.provideApplicationScopeProvider.get(), singletonCImpl.instanceVerificationServiceProvider.get());

          case 38: // com.cymevio.android.service.identity.BilateralHandshakeService 
          // Seventeen arguments; two are Lazy, the messaging connection manager and progress
          // tracker. The tenth and twelfth both come from instanceVerificationServiceProvider, so
          // they receive one instance.
          return (T) new BilateralHandshakeService(singletonCImpl.contactRepositoryImplProvider.get(), singletonCImpl.userPreferencesRepositoryImplProvider.get(), singletonCImpl.userRepositoryImplProvider.get(), singletonCImpl.cryptoKeyProviderImplProvider.get(), singletonCImpl.encryptionServiceImplProvider.get(), singletonCImpl.verificationCryptoProvider.get(), singletonCImpl.messagingProtocolImplProvider.get(), DoubleCheck.lazy(singletonCImpl.messagingConnectionManagerProvider), singletonCImpl.codeRotationServiceProvider.get(), singletonCImpl.instanceVerificationServiceProvider.get(), singletonCImpl.verificationFailedToastCoordinatorProvider.get(), singletonCImpl.instanceVerificationServiceProvider.get(), DoubleCheck.lazy(singletonCImpl.verificationProgressTrackerProvider), singletonCImpl.verificationAuditorProvider.get(), singletonCImpl.replayNonceRepositoryImplProvider.get(), singletonCImpl.identityRotationBusProvider.get(), singletonCImpl.responderInboundGaugeProvider.get());

          case 39: // com.cymevio.android.service.encryption.VerificationCrypto 
          return (T) new VerificationCrypto();

          case 40: // com.cymevio.android.service.messaging.MessagingProtocolImpl 
          // MessagingProtocolImpl and FileTransferProtocol both sit on the same
          // EncryptionServiceImpl and ContentUtilityImpl instances.
          return (T) new MessagingProtocolImpl(singletonCImpl.encryptionServiceImplProvider.get(), singletonCImpl.contentUtilityImplProvider.get());

          case 41: // com.cymevio.android.service.messaging.ContentUtilityImpl 
          return (T) new ContentUtilityImpl(singletonCImpl.encryptionServiceImplProvider.get());

          case 42: // com.cymevio.android.service.auditor.VerificationAuditor 
          // The auditor reaches the messaging connection manager only through a Lazy, which lets
          // PeerDiscoveryService build it eagerly without entering the connection manager cycle.
          return (T) new VerificationAuditor(singletonCImpl.provideAuditorLogStoreProvider.get(), singletonCImpl.provideAuditorClockProvider.get(), singletonCImpl.auditorNetworkSnapshotImplProvider.get(), singletonCImpl.peerJSSignalingServerProvider.get(), DoubleCheck.lazy(singletonCImpl.messagingConnectionManagerProvider), singletonCImpl.androidDeviceRuntimeStateProvider.get());

          case 43: // com.cymevio.android.service.auditor.FileBackedAuditorLogStore 
          // The same log store is read by AuditorReporter and is the first element of the
          // wipe-listener set.
          return (T) AuditorModule_Companion_ProvideAuditorLogStoreFactory.provideAuditorLogStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 44: // java.time.Clock 
          // One Clock shared by VerificationAuditor, AuditorReporter and
          // ContactDiagnosticSnapshotter, so timestamps across the three come from one source.
          return (T) AuditorModule_Companion_ProvideAuditorClockFactory.provideAuditorClock();

          case 45: // com.cymevio.android.service.auditor.AuditorNetworkSnapshotImpl 
          return (T) new AuditorNetworkSnapshotImpl(singletonCImpl.networkStatusProvider.get());

          case 46: // com.cymevio.android.service.auditor.PeerJSSignalingServerProvider 
          return (T) new PeerJSSignalingServerProvider(singletonCImpl.peerJSClientImplProvider.get());

          case 47: // com.cymevio.android.service.auditor.AndroidDeviceRuntimeStateProvider 
          return (T) new AndroidDeviceRuntimeStateProvider(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 48: // com.cymevio.android.data.repository.ReplayNonceRepositoryImpl 
          // ReplayNonceRepositoryImpl is shared by BilateralHandshakeService and
          // ExpirationSweepWorker, so seen nonces recorded by one are visible to the other.
          return (T) new ReplayNonceRepositoryImpl(singletonCImpl.provideVerifySeenNonceDaoProvider.get());

          case 49: // com.cymevio.android.data.local.database.dao.VerifySeenNonceDao 
          return (T) DatabaseModule_ProvideVerifySeenNonceDaoFactory.provideVerifySeenNonceDao(singletonCImpl.provideDatabaseProvider.get());

          case 50: // com.cymevio.android.service.identity.IdentityRotationBus 
          // One IdentityRotationBus shared by BilateralHandshakeService and
          // IdentityRotationToastCoordinator, so both work with the same bus.
          return (T) new IdentityRotationBus();

          case 51: // com.cymevio.android.service.auditor.ResponderInboundGauge 
          // ResponderInboundGauge is shared by MessagingConnectionManager,
          // BilateralHandshakeService and MessagingServiceImpl.
          return (T) new ResponderInboundGauge();

          case 52: // com.cymevio.android.service.messaging.SignalingDecryptorImpl 
          return (T) new SignalingDecryptorImpl(singletonCImpl.encryptionServiceImplProvider.get(), singletonCImpl.cryptoKeyProviderImplProvider.get(), singletonCImpl.userPreferencesRepositoryImplProvider.get());

          case 53: // com.cymevio.android.service.messaging.SignalingEncryptorImpl 
          return (T) new SignalingEncryptorImpl(singletonCImpl.encryptionServiceImplProvider.get());

          case 54: // com.cymevio.android.service.signaling.SignalingRouter 
          return (T) new SignalingRouter(singletonCImpl.peerJSClientImplProvider.get(), singletonCImpl.contactRepositoryImplProvider.get(), singletonCImpl.peerIdGeneratorImplProvider.get());

          case 55: // com.cymevio.android.service.webrtc.PeerConnectionFactoryProvider 
          // PeerConnectionFactoryProvider is shared by WebRTCClientImpl,
          // MessagingConnectionManager and CallViewModel.
          return (T) new PeerConnectionFactoryProvider(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 56: // com.cymevio.android.service.call.GlareHandler 
          return (T) new GlareHandler(singletonCImpl.peerIdGeneratorImplProvider.get(), singletonCImpl.userPreferencesRepositoryImplProvider.get());

          case 57: // com.cymevio.android.service.notification.ActiveChatTracker 
          return (T) new ActiveChatTracker();

          case 58: // com.cymevio.android.data.repository.WalCheckpointProviderImpl 
          return (T) new WalCheckpointProviderImpl(singletonCImpl.provideDatabaseProvider.get());

          case 59: // com.cymevio.android.service.lifecycle.AppLifecycleObserver 
          // Ten eager arguments; this constructor is where application injection cascades into the
          // signaling, messaging and call singletons.
          return (T) new AppLifecycleObserver(singletonCImpl.signalingConnectionManagerProvider.get(), singletonCImpl.peerPresenceManagerProvider.get(), singletonCImpl.peerDiscoveryServiceProvider.get(), singletonCImpl.messagingServiceImplProvider.get(), singletonCImpl.signalingRouterProvider.get(), singletonCImpl.messageCleanupServiceProvider.get(), singletonCImpl.codeRotationServiceProvider.get(), singletonCImpl.peerJSClientImplProvider.get(), singletonCImpl.ackTimeoutManagerProvider.get(), singletonCImpl.backgroundConnectionCoordinatorProvider.get());

          case 60: // com.cymevio.android.service.signaling.SignalingConnectionManager 
          return (T) new SignalingConnectionManager(singletonCImpl.peerJSClientImplProvider.get(), singletonCImpl.peerIdGeneratorImplProvider.get(), singletonCImpl.userRepositoryImplProvider.get(), singletonCImpl.cryptoKeyProviderImplProvider.get(), singletonCImpl.codeRotationServiceProvider.get());

          case 61: // com.cymevio.android.service.messaging.MessagingServiceImpl 
          // Twenty-seven arguments, all resolved eagerly with none Lazy; the sixteenth and
          // seventeenth both come from instanceVerificationServiceProvider, and CallManagerImpl is
          // among them, so the first messaging request also builds the call stack.
          return (T) new MessagingServiceImpl(singletonCImpl.messagingConnectionManagerProvider.get(), singletonCImpl.messagingProtocolImplProvider.get(), singletonCImpl.messageRepositoryImplProvider.get(), singletonCImpl.contactRepositoryImplProvider.get(), singletonCImpl.userPreferencesRepositoryImplProvider.get(), singletonCImpl.userRepositoryImplProvider.get(), singletonCImpl.cryptoKeyProviderImplProvider.get(), singletonCImpl.storeForwardServiceProvider.get(), singletonCImpl.relayTransportProvider.get(), singletonCImpl.peerDiscoveryServiceProvider.get(), singletonCImpl.encryptionServiceImplProvider.get(), singletonCImpl.messageNotificationServiceProvider.get(), singletonCImpl.relayKeyExchangeServiceProvider.get(), singletonCImpl.codeRotationServiceProvider.get(), singletonCImpl.messageExpirationServiceProvider.get(), singletonCImpl.instanceVerificationServiceProvider.get(), singletonCImpl.instanceVerificationServiceProvider.get(), singletonCImpl.fileTransferServiceProvider.get(), singletonCImpl.fileTransferProtocolProvider.get(), singletonCImpl.contentUtilityImplProvider.get(), singletonCImpl.activeTransferTrackerProvider.get(), singletonCImpl.fileTransferResumeManagerProvider.get(), singletonCImpl.callManagerImplProvider.get(), singletonCImpl.bilateralHandshakeServiceProvider.get(), singletonCImpl.ackTimeoutManagerProvider.get(), singletonCImpl.walCheckpointProviderImplProvider.get(), singletonCImpl.responderInboundGaugeProvider.get());

          case 62: // com.cymevio.android.service.messaging.StoreForwardService 
          // StoreForwardService is the dependency AckTimeoutManager takes, so both work with one
          // store-and-forward queue.
          return (T) new StoreForwardService(singletonCImpl.queuedMessageRepositoryImplProvider.get(), singletonCImpl.fileStoreForwardServiceProvider.get(), singletonCImpl.messagingConnectionManagerProvider.get(), singletonCImpl.relayTransportProvider.get(), singletonCImpl.peerDiscoveryServiceProvider.get(), singletonCImpl.contactRepositoryImplProvider.get(), singletonCImpl.networkStatusProvider.get(), singletonCImpl.fileStorageRepositoryImplProvider.get(), singletonCImpl.fileTransferResumeManagerProvider.get());

          case 63: // com.cymevio.android.service.messaging.FileStoreForwardService 
          // FileStoreForwardService is shared by StoreForwardService and MessageCleanupService.
          return (T) new FileStoreForwardService(singletonCImpl.fileQueueManagerProvider.get(), singletonCImpl.fileTransferRepositoryImplProvider.get(), singletonCImpl.fileStorageRepositoryImplProvider.get(), singletonCImpl.messagingConnectionManagerProvider.get(), singletonCImpl.messageRepositoryImplProvider.get(), singletonCImpl.contactRepositoryImplProvider.get());

          case 64: // com.cymevio.android.service.messaging.FileQueueManager 
          return (T) new FileQueueManager(singletonCImpl.fileTransferRepositoryImplProvider.get(), singletonCImpl.fileStorageRepositoryImplProvider.get());

          case 65: // com.cymevio.android.service.messaging.RelayTransport 
          return (T) new RelayTransport(singletonCImpl.peerJSClientImplProvider.get(), singletonCImpl.peerPresenceManagerProvider.get(), singletonCImpl.contactRepositoryImplProvider.get());

          case 66: // com.cymevio.android.service.messaging.FileTransferResumeManager 
          return (T) new FileTransferResumeManager(singletonCImpl.fileStorageRepositoryImplProvider.get());

          case 67: // com.cymevio.android.service.messaging.FileTransferService 
          return (T) new FileTransferService(singletonCImpl.fileStorageRepositoryImplProvider.get(), singletonCImpl.encryptionServiceImplProvider.get(), singletonCImpl.userPreferencesRepositoryImplProvider.get(), singletonCImpl.fileTransferProtocolProvider.get());

          case 68: // com.cymevio.android.service.messaging.FileTransferProtocol 
          return (T) new FileTransferProtocol(singletonCImpl.encryptionServiceImplProvider.get(), singletonCImpl.contentUtilityImplProvider.get());

          case 69: // com.cymevio.android.service.messaging.ActiveTransferTracker 
          return (T) new ActiveTransferTracker();

          case 70: // com.cymevio.android.service.call.CallManagerImpl 
          // Twenty-three arguments, all eager, many shared with messaging: the signaling client,
          // router, encryptor, decryptor, presence and discovery. The Context comes from the
          // context module rather than a provider.
          return (T) new CallManagerImpl(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.webRTCClientImplProvider.get(), singletonCImpl.pRVCAudioManagerImplProvider.get(), singletonCImpl.peerJSClientImplProvider.get(), singletonCImpl.peerIdGeneratorImplProvider.get(), singletonCImpl.callStateMachineProvider.get(), singletonCImpl.glareHandlerProvider.get(), singletonCImpl.iceRestartManagerProvider.get(), singletonCImpl.signalingDecryptorImplProvider.get(), singletonCImpl.signalingEncryptorImplProvider.get(), singletonCImpl.signalingRouterProvider.get(), singletonCImpl.contactRepositoryImplProvider.get(), singletonCImpl.peerPresenceManagerProvider.get(), singletonCImpl.peerDiscoveryServiceProvider.get(), singletonCImpl.incomingCallRingerProvider.get(), singletonCImpl.ringbackTonePlayerProvider.get(), singletonCImpl.callQualityMonitorProvider.get(), singletonCImpl.callSetupTelemetryProvider.get(), singletonCImpl.userPreferencesRepositoryImplProvider.get(), singletonCImpl.cryptoKeyProviderImplProvider.get(), singletonCImpl.callEndedAuthProvider.get(), singletonCImpl.inboundTerminationGateProvider.get(), singletonCImpl.callSessionTokenStoreProvider.get());

          case 71: // com.cymevio.android.service.webrtc.WebRTCClientImpl 
          return (T) new WebRTCClientImpl(singletonCImpl.peerConnectionFactoryProvider.get());

          case 72: // com.cymevio.android.service.webrtc.PRVCAudioManagerImpl 
          return (T) new PRVCAudioManagerImpl();

          case 73: // com.cymevio.android.service.call.CallStateMachine 
          return (T) new CallStateMachine();

          case 74: // com.cymevio.android.service.webrtc.IceRestartManager 
          return (T) new IceRestartManager(singletonCImpl.secureRandomJitterClockProvider.get());

          case 75: // com.cymevio.android.service.call.IncomingCallRinger 
          return (T) new IncomingCallRinger(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 76: // com.cymevio.android.service.call.RingbackTonePlayer 
          // The ringback player wraps the same PRVCAudioManagerImpl that CallManagerImpl receives.
          return (T) new RingbackTonePlayer(singletonCImpl.pRVCAudioManagerImplProvider.get());

          case 77: // com.cymevio.android.service.webrtc.CallQualityMonitor 
          // CallQualityMonitor takes the single BandwidthEstimator and is itself shared with
          // CallViewModel.
          return (T) new CallQualityMonitor(singletonCImpl.bandwidthEstimatorProvider.get());

          case 78: // com.cymevio.android.service.webrtc.BandwidthEstimator 
          return (T) new BandwidthEstimator();

          case 79: // com.cymevio.android.service.call.CallSetupTelemetry 
          return (T) new CallSetupTelemetry();

          case 80: // com.cymevio.android.service.call.CallEndedAuth 
          return (T) new CallEndedAuth(singletonCImpl.encryptionServiceImplProvider.get());

          case 81: // com.cymevio.android.service.call.InboundTerminationGate 
          return (T) new InboundTerminationGate(singletonCImpl.peerIdGeneratorImplProvider.get());

          case 82: // com.cymevio.android.service.call.CallSessionTokenStore 
          return (T) new CallSessionTokenStore(singletonCImpl.peerIdGeneratorImplProvider.get());

          case 83: // com.cymevio.android.service.messaging.AckTimeoutManager 
          // AckTimeoutManager runs on the application scope with the shared StoreForwardService.
          return (T) new AckTimeoutManager(singletonCImpl.provideApplicationScopeProvider.get(), singletonCImpl.storeForwardServiceProvider.get());

          case 84: // com.cymevio.android.service.messaging.MessageCleanupService 
          return (T) new MessageCleanupService(singletonCImpl.messageRepositoryImplProvider.get(), singletonCImpl.userPreferencesRepositoryImplProvider.get(), singletonCImpl.fileStoreForwardServiceProvider.get());

          case 85: // com.cymevio.android.service.lifecycle.BackgroundConnectionCoordinator 
          // BackgroundConnectionCoordinator combines the signaling client, call manager and
          // application scope; it is created as part of AppLifecycleObserver.
          return (T) new BackgroundConnectionCoordinator(singletonCImpl.peerJSClientImplProvider.get(), singletonCImpl.callManagerImplProvider.get(), singletonCImpl.provideApplicationScopeProvider.get());

          case 86: // com.cymevio.android.service.security.SecurityWipeServiceImpl 
          // The listener set is built here, once, because this provider is memoized; creating the
          // wipe service therefore also creates every listener in that set.
          return (T) new SecurityWipeServiceImpl(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.databaseWiperImplProvider.get(), singletonCImpl.userPreferencesRepositoryImplProvider.get(), singletonCImpl.keystoreWiperImplProvider.get(), singletonCImpl.setOfWipeLifecycleListener(), singletonCImpl.fileStorageRepositoryImplProvider.get());

          case 87: // com.cymevio.android.data.repository.DatabaseWiperImpl 
          // DatabaseWiperImpl receives the same database instance all DAOs come from.
          return (T) new DatabaseWiperImpl(singletonCImpl.provideDatabaseProvider.get());

          case 88: // com.cymevio.android.data.repository.KeystoreWiperImpl 
          return (T) new KeystoreWiperImpl(singletonCImpl.keystoreManagerImplProvider.get());

          case 89: // com.cymevio.android.service.messaging.FileSendQueueManager 
          // FileSendQueueManager depends on MessagingServiceImpl, so resolving it, for example
          // through the wipe set or ChatViewModel, builds the messaging stack.
          return (T) new FileSendQueueManager(singletonCImpl.messagingServiceImplProvider.get(), singletonCImpl.activeTransferTrackerProvider.get());

          case 90: // com.cymevio.android.presentation.state.IdentityRotationToastCoordinator 
          // Shares the application scope and the IdentityRotationBus with the handshake service.
          return (T) new IdentityRotationToastCoordinator(singletonCImpl.provideApplicationScopeProvider.get(), singletonCImpl.identityRotationBusProvider.get(), singletonCImpl.identityRotationToastDedupStoreImplProvider.get());

          case 91: // com.cymevio.android.data.repository.IdentityRotationToastDedupStoreImpl 
          return (T) new IdentityRotationToastDedupStoreImpl(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 92: // com.cymevio.android.service.identity.DuplicateContactCleanupService 
          // Built during application injection; it runs on the application scope with the shared
          // contact repository.
          return (T) new DuplicateContactCleanupService(singletonCImpl.provideApplicationScopeProvider.get(), singletonCImpl.contactRepositoryImplProvider.get());

          case 93: // com.cymevio.android.presentation.state.PictureInPictureController 
          return (T) new PictureInPictureController();

          case 94: // com.cymevio.android.presentation.state.FailedMessageBannerCoalescer 
          // MainActivity receives this coalescer, and constructing it builds MessagingServiceImpl
          // if not yet present.
          return (T) new FailedMessageBannerCoalescer(singletonCImpl.provideApplicationScopeProvider.get(), singletonCImpl.messagingServiceImplProvider.get());

          case 95: // com.cymevio.android.util.log.AndroidLogger 
          return (T) new AndroidLogger();

          case 96: // com.cymevio.android.service.messaging.ChatSessionCoordinator 
          // ChatSessionCoordinator shares the active chat tracker, notification service, cleanup
          // and expiration services with the rest of the graph.
          return (T) new ChatSessionCoordinator(singletonCImpl.activeChatTrackerProvider.get(), singletonCImpl.messageNotificationServiceProvider.get(), singletonCImpl.messageCleanupServiceProvider.get(), singletonCImpl.messageExpirationServiceProvider.get());

          case 97: // com.cymevio.android.service.identity.ContactCodeResetCoordinator 
          // The handshake service is taken lazily, while the two toast coordinators are eager.
          return (T) new ContactCodeResetCoordinator(singletonCImpl.contactRepositoryImplProvider.get(), DoubleCheck.lazy(singletonCImpl.bilateralHandshakeServiceProvider), singletonCImpl.identityRotationToastCoordinatorProvider.get(), singletonCImpl.verificationFailedToastCoordinatorProvider.get());

          case 98: // com.cymevio.android.service.security.PasscodeServiceImpl 
          return (T) new PasscodeServiceImpl(singletonCImpl.userPreferencesRepositoryImplProvider.get(), singletonCImpl.encryptionServiceImplProvider.get(), singletonCImpl.cryptoKeyProviderImplProvider.get());

          case 99: // com.cymevio.android.service.security.PanicPinServiceImpl 
          // PanicPinServiceImpl receives the same PasscodeServiceImpl instance that LoginViewModel
          // and the settings ViewModels use.
          return (T) new PanicPinServiceImpl(singletonCImpl.userPreferencesRepositoryImplProvider.get(), singletonCImpl.encryptionServiceImplProvider.get(), singletonCImpl.cryptoKeyProviderImplProvider.get(), singletonCImpl.passcodeServiceImplProvider.get());

          // Ids 0 to 99 are handled above; any other id reaching get0() is a wiring mismatch and
          // fails with AssertionError.
          default: throw new AssertionError(id);
        }
      }

      @SuppressWarnings("unchecked")
      private T get1() {
        switch (id) {
          case 100: // com.cymevio.android.service.auditor.AuditorReporter 
          // The reporter takes the log store, device info, the recipient string and its locked
          // flag, the clock, the signaling server provider, the diagnostic snapshotter and
          // PeerDiscoveryService, all eagerly.
          return (T) new AuditorReporter(singletonCImpl.provideAuditorLogStoreProvider.get(), singletonCImpl.auditorDeviceInfoFactoryProvider.get(), singletonCImpl.provideAuditorRecipientProvider.get(), singletonCImpl.provideAuditorRecipientLockedProvider.get(), singletonCImpl.provideAuditorClockProvider.get(), singletonCImpl.peerJSSignalingServerProvider.get(), singletonCImpl.contactDiagnosticSnapshotterProvider.get(), singletonCImpl.peerDiscoveryServiceProvider.get());

          case 101: // com.cymevio.android.service.auditor.AuditorDeviceInfoFactory 
          return (T) new AuditorDeviceInfoFactory();

          case 102: // java.lang.String 
          return (T) AuditorModule_Companion_ProvideAuditorRecipientFactory.provideAuditorRecipient();

          case 103: // java.lang.Boolean 
          // The module method returns a primitive boolean, so it is boxed with Boolean.valueOf
          // before being cast to T and memoized.
          return (T) Boolean.valueOf(AuditorModule.Companion.provideAuditorRecipientLocked());

          case 104: // com.cymevio.android.service.auditor.ContactDiagnosticSnapshotter 
          // The snapshotter takes the messaging connection manager directly, which is safe here
          // because its DelegateFactory is filled during construction.
          return (T) new ContactDiagnosticSnapshotter(singletonCImpl.contactRepositoryImplProvider.get(), singletonCImpl.peerDiscoveryServiceProvider.get(), singletonCImpl.messagingConnectionManagerProvider.get(), singletonCImpl.provideAuditorClockProvider.get());

          // An id between 105 and 199 would reach here and fail with AssertionError.
          default: throw new AssertionError(id);
        }
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Integer division picks the helper: id 57 gives 0 and runs get0(), id 102 gives 1 and
        // runs get1(); any id of 200 or more fails with AssertionError carrying the id.
        switch (id / 100) {
          case 0: return (T) get0();
          case 1: return (T) get1();
          default: throw new AssertionError(id);
        }
      }
    }
  }
}
