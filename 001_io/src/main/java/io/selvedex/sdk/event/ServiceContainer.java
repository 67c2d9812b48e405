/*
 * Builds and owns the SDK's object graph: initialize creates storage, the registry, device
 * collectors, the push store, the deeplink and event pipeline, and the session trackers in
 * dependency order. The getters expose these objects through the Component interface. initialize
 * must run before any getter, because every field starts out null. Event sending is wired as
 * EventUploadTimer to UnsentEventManager to EventSender, with EventHandler observing the timer.
 * Two separate request objects are created: one for events and one for S3ConfigHandler.
 */
package io.selvedex.sdk.event;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;

import io.selvedex.sdk.autoevent.DailyFirstOpenTimer;
import io.selvedex.sdk.autoevent.DeeplinkHandler;
import io.selvedex.sdk.autoevent.IdentityStore;
import io.selvedex.sdk.autoevent.SessionTracker;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.config.S3ConfigHandler;
import io.selvedex.sdk.controller.SelveDexApi;
import io.selvedex.sdk.controller.EventDispatcher;
import io.selvedex.sdk.controller.PushBridge;
import io.selvedex.sdk.device.AdvertisingContext;
import io.selvedex.sdk.device.DeviceInfoCollector;
import io.selvedex.sdk.device.EventClassifier;
import io.selvedex.sdk.device.StaticDeviceInfoCollector;
import io.selvedex.sdk.network.HttpRequest;
import io.selvedex.sdk.network.NullRequest;
import io.selvedex.sdk.network.Request;
import io.selvedex.sdk.storage2.SharedPrefsLocator;
import io.selvedex.sdk.storage2.Storage;
import io.selvedex.sdk.repository.AppComponents;
import io.selvedex.sdk.push.NotificationConfig;
import io.selvedex.sdk.push.PushStorage;
import io.selvedex.sdk.push.PushStore;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.registry.RepositoryImpl;
import io.selvedex.sdk.storage.KeyValueStorage;
import io.selvedex.sdk.storage.V1Database;
import io.selvedex.sdk.storage.V1Migrator;
import io.selvedex.sdk.ui.inappmessage.InAppMessageRepository;

public class ServiceContainer implements Component {
    public Context context;
    public UserPropertyStore apiClient;
    public SessionTracker eventTracker;
    public DeeplinkHandler eventPublisher;
    public DeviceInfoCollector referrer;
    public StaticDeviceInfoCollector installInfo;
    public EventHandler eventHandler;
    public UnsentEventManager unsentEventManager;
    public S3ConfigHandler eventConnector;
    public SessionState eventListeners;
    public SamplingFilter dataRepository;
    public IdentityStore eventLogger;
    public InAppMessageRepository inAppMessageManager;

    public DataRegistry keyValueStore;
    public Storage localStore;
    public PushStorage instanceStore;
    public V1Migrator campaignTracker;
    public ComponentFactory scheduler;
    public SelveDexApi sdkInfo;
    public KeyValueStorage sharedPrefs;
    public NotificationConfig instanceManager;
    public AppComponents sessionManager;
    public PushBridge config;
    public DeeplinkValidator deeplinkValidator;
    public EventUploadTimer eventObservable;
    public EventDispatcher listener;
    public DailyFirstOpenTimer eventFlusher;

    public void initialize(Context context, PushBridge config, EventDispatcher listener) {
        this.config = config;
        this.listener = listener;
        this.context = context;

        // The error reporter and the shared-preferences storage come first because DataRegistry,
        // and through it most later objects, is built on them.
        scheduler = new ErrorReporter();
        eventListeners = new SessionState();
        localStore = new SharedPrefsLocator(context);
        keyValueStore = new DataRegistry(localStore, scheduler);
        referrer = new DeviceInfoCollector(keyValueStore, context, listener, new AdvertisingContext(context));
        installInfo = new StaticDeviceInfoCollector(keyValueStore, context);
        sharedPrefs = new V1Database(context);
        dataRepository = new SamplingFilter(keyValueStore);

        // PushStore 싱글턴 인스턴스를 생성하거나 가져온다.
        PushStore pushStore;
        // The check and creation happen under the PushStore class lock, so two initialize calls on
        // different threads do not both create a store; an existing instance is reused with its
        // original context.
        synchronized (PushStore.class) {
            if (PushStore.instance == null) {
                PushStore.instance = new PushStore(context.getApplicationContext(), "default_instance");
            }
            pushStore = PushStore.instance;
        }
        instanceStore = pushStore;
        instanceManager = new NotificationConfig(config, pushStore);

        apiClient = new UserPropertyStore(localStore, scheduler, keyValueStore);
        // One DeeplinkValidator is shared by the deeplink handler and the session tracker, so both
        // see the same set of used ad keys.
        deeplinkValidator = new DeeplinkValidator(keyValueStore);
        eventPublisher = new DeeplinkHandler(keyValueStore, deeplinkValidator);

        eventObservable = new EventUploadTimer();

        // Each createApiConnection call builds a new request object; if building one fails,
        // NullRequest is returned.
        EventSendService eventSender = new EventSender(keyValueStore, context, referrer, createApiConnection());
        // UnsentEventManager holds the timer and sender so stored events can be flushed, and it
        // must exist before EventHandler, which takes it.
        unsentEventManager = new UnsentEventManager(eventObservable, eventSender, keyValueStore);

        // EventHandler subscribes itself to eventObservable in its constructor, so timer updates
        // reach it from here on.
        eventHandler = new EventHandler(eventObservable, unsentEventManager, new EventClassifier());

        eventConnector = new S3ConfigHandler(keyValueStore, context, createApiConnection());
        // V1Migrator takes the unsent event manager and the config handler, so the event pipeline
        // has to be wired before it.
        campaignTracker = new V1Migrator(keyValueStore, apiClient, sharedPrefs, unsentEventManager, eventConnector);
        // IdentityStore receives this container while eventTracker and eventFlusher are still
        // unassigned, so their getters return null until initialize finishes.
        eventLogger = new IdentityStore(keyValueStore, context, this);

        sessionManager = new RepositoryImpl(this);
        // SessionTracker and DailyFirstOpenTimer share one SessionState, the config handler and
        // the repository built just above.
        eventTracker = new SessionTracker(keyValueStore, eventLogger, sessionManager, deeplinkValidator, campaignTracker, eventListeners, eventConnector);
        eventFlusher = new DailyFirstOpenTimer(keyValueStore, sessionManager, eventListeners, eventConnector);
        inAppMessageManager = new InAppMessageRepository(context, keyValueStore);
    }

    @Override
    public S3ConfigHandler getEventConnector() {
        return eventConnector;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public DataRegistry getKeyValueStore() {
        return keyValueStore;
    }

    @Override
    public UserPropertyStore getApiClient() {
        return apiClient;
    }

    @Override
    public SessionTracker getEventTracker() {
        return eventTracker;
    }

    @Override
    public DeeplinkHandler getEventPublisher() {
        return eventPublisher;
    }

    @Override
    public DeviceInfoCollector getReferrer() {
        return referrer;
    }

    @Override
    public StaticDeviceInfoCollector getInstallInfo() {
        return installInfo;
    }

    @Override
    public EventHandler getEventHandler() {
        return eventHandler;
    }

    @Override
    public DailyFirstOpenTimer getEventFlusher() {
        return eventFlusher;
    }

    @Override
    public SamplingFilter getDataRepository() {
        return dataRepository;
    }

    @Override
    public PushStorage getInstanceStore() {
        return instanceStore;
    }

    @Override
    public SessionState getEventListeners() {
        return eventListeners;
    }

    @Override
    public Request createApiConnection() {
        // Any exception while building HttpRequest is logged and NullRequest is returned, so
        // initialize does not fail here.
        try {
            HttpRequest apiConnection = new HttpRequest(keyValueStore);
            return apiConnection;
        } catch (Exception ex) {
            AbxLog.e("APIConnection 초기화에 실패하여, 빈 APIConnection을 사용합니다. (아무런 동작도 하지 않습니다.)", true);
            return new NullRequest();
        }
    }

    @Override
    public InstallReferrerClient buildReferrerClient() {
        // A new referrer client is built on every call from the stored context, so initialize must
        // have run first.
        return InstallReferrerClient.newBuilder(context).build();
    }
}
