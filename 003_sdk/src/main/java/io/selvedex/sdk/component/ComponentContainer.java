/*
 * Acts as the SDK's service locator: each component comes from a factory lambda held in a
 * LazySupplier and fetched with get(), and the factories obtain their dependencies by calling the
 * container's own getters. Most dependency chains end at getContext(), so setContext must be
 * called before any component that needs storage or the context is requested. Holders declared
 * with an initializer exist from construction, while the rest are assigned by initialize() and set
 * to null by release(), so their getters only work between those two calls. Failures surface as
 * ComponentException.
 */
package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.component.module.AppInfoProvider;
import io.selvedex.sdk.component.module.AppManager;
import io.selvedex.sdk.component.module.DeeplinkState;
import io.selvedex.sdk.component.module.DeviceInfoProvider;
import io.selvedex.sdk.configuration.SdkConfiguration;
import io.selvedex.sdk.core.base.DefaultEventFilter;
import io.selvedex.sdk.core.base.SdkComponent;
import io.selvedex.sdk.core.base.SessionSettings;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.dataregistry.RepositoryImpl;
import io.selvedex.sdk.storage.prefs.KeyValueStore;
import io.selvedex.sdk.storage.prefs.SharedPrefsStore;
import io.selvedex.sdk.domain.DomainService;

public final class ComponentContainer implements ComponentLocator {
    /**
     * Built without the context, so a logger is available even before setContext is called.
     */
    private LazySupplier<Logger> loggerHolder = LazySupplier.of(DebugLogger::new);
    /**
     * Backs the preference store below; because it needs the context, every component built on
     * getPreferenceStore() inherits the setContext precondition.
     */
    private LazySupplier<KeyValueStore> httpClientHolder = LazySupplier.of(() ->
            new SharedPrefsStore(getContext()));
    private LazySupplier<DataRegistry> preferenceStoreHolder = LazySupplier.of(() ->
            new DataRegistry(getHttpClient(), getLogger()));
    /**
     * Passes the container itself, so the repository can reach other components through the
     * locator methods.
     */
    private LazySupplier<DomainService> eventProcessorHolder = LazySupplier.of(() ->
            new RepositoryImpl(this));
    private LazySupplier<SdkComponent> sessionHolder = LazySupplier.of(() ->
            new SdkComponent(getPreferenceStore(), getContext()));
    private LazySupplier<SessionSettings> eventRecorderHolder = LazySupplier.of(() ->
            new SessionSettings(getPreferenceStore(), getContext()));
    /**
     * Has no initializer: it is assigned in initialize() and cleared in release(), so calling
     * get() on it outside that window throws NullPointerException.
     */
    private LazySupplier<UserPropertyManager> sessionManagerHolder;
    private LazySupplier<V1Migrator> uploaderHolder;
    /**
     * The sender that PendingEventStore posts packages through; besides the context and preference
     * store it needs the session component.
     */
    private LazySupplier<ActionListener> dispatcherHolder = LazySupplier.of(() -> new
            EventSender(getPreferenceStore(), getContext(), getSessionDispatcher()));
    private LazySupplier<DeeplinkChecker> sessionStoreHolder;
    private LazySupplier<AppInfoProvider> appInfoHolder = LazySupplier.of(() -> new
            AppInfoProvider(getPreferenceStore(), getContext()));
    private LazySupplier<DeeplinkState> userManagerHolder;
    private LazySupplier<DeviceInfoProvider> deviceInfoHolder = LazySupplier.of(() -> new
            DeviceInfoProvider(getPreferenceStore(), getEventProcessor()));
    private LazySupplier<AppManager> appManagerHolder;
    private LazySupplier<EventQueue> eventQueueHolder;
    private LazySupplier<PendingEventStore> pendingStoreHolder;
    private LazySupplier<V1Database> referrerHolder = LazySupplier.of(() ->
            V1Database.create(getContext()));
    private LazySupplier<EventSampler> samplerHolder = LazySupplier.of(() ->
            new EventSampler(getPreferenceStore()));

    private Context context;

    @Override
    public Context getContext() throws ComponentException {
        // A null context, whether never set or set to null, is reported as a checked
        // ComponentException asking for the Android context first.
        if (context == null) {
            throw new ComponentException("안드로이드 컨텍스트를 먼저 입력해야 합니다.");
        }
        return context;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }


    private SdkConfiguration configuration;

    //--- LazySupplier Components ---
    @Override
    public UserPropertyManager getSessionManager() throws ComponentException {
        return sessionManagerHolder.get();
    }

    @Override
    public void setConfiguration(SdkConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public AppManager getAppManager() throws ComponentException {
        return appManagerHolder.get();
    }

    @Override
    public DeeplinkState getUserManager() throws ComponentException {
        return userManagerHolder.get();
    }

    /**
     * Never throws: if building the shared logger fails, a new DebugLogger is returned instead, so
     * callers need no try block.
     */
    @Override
    public Logger getLogger() {
        try {
            return loggerHolder.get();
        } catch (ComponentException ignored) {
            return new DebugLogger();
        }
    }

    @Override
    public DataRegistry getPreferenceStore() throws ComponentException {
        return preferenceStoreHolder.get();
    }

    private KeyValueStore getHttpClient() throws ComponentException {
        return httpClientHolder.get();
    }


    @Override
    public SdkComponent getSessionDispatcher() throws ComponentException {
        return sessionHolder.get();
    }

    @Override
    public SessionSettings getRequestFactory() throws ComponentException {
        return eventRecorderHolder.get();
    }

    private DeeplinkChecker getSessionStore() throws ComponentException {
        return sessionStoreHolder.get();
    }

    @Override
    public DomainService getEventProcessor() throws ComponentException {
        return eventProcessorHolder.get();
    }

    @Override
    public EventQueue getEventQueue() throws ComponentException {
        return eventQueueHolder.get();
    }

    private PendingEventStore getPendingStore() throws ComponentException {
        return pendingStoreHolder.get();
    }

    @Override
    public DeviceInfoProvider getDeviceInfo() throws ComponentException {
        return deviceInfoHolder.get();
    }

    @Override
    public EventSampler getEventSampler() throws ComponentException {
        return samplerHolder.get();
    }

    @Override
    public void initialize() {
        // These factories depend on one another, but each lambda reads the holder fields when it
        // runs, not when it is assigned. For example, appManagerHolder can use uploaderHolder,
        // which is assigned later in this method, as long as no get() happens before initialize()
        // returns.
        sessionManagerHolder = LazySupplier.of(() -> new
                UserPropertyManager(getHttpClient(), getLogger(), getPreferenceStore()));
        sessionStoreHolder = LazySupplier.of(() ->
                new DeeplinkChecker(getPreferenceStore()));
        appManagerHolder = LazySupplier.of(() -> new
                AppManager(getPreferenceStore(), appInfoHolder.get(), getEventProcessor(),
                getSessionStore(), uploaderHolder.get()));
        userManagerHolder = LazySupplier.of(() -> new
                DeeplinkState(getPreferenceStore(), getSessionStore()));
        uploaderHolder = LazySupplier.of(() -> new V1Migrator(getPreferenceStore(),
                getSessionManager(), referrerHolder.get(), getPendingStore()));
        pendingStoreHolder = LazySupplier.of(() -> new
                PendingEventStore(dispatcherHolder.get(), getPreferenceStore()));
        // Constructing EventQueue registers it as an observer of the upload scheduler, so every
        // timer tick flushes it once the scheduler is running.
        eventQueueHolder = LazySupplier.of(() -> new EventQueue(getPendingStore(),
                new DefaultEventFilter()));
    }

    @Override
    public void release() {
        // Stops every registered Stoppable, including the upload scheduler once it exists, whose
        // stop also clears its observers. The holders below are then nulled so the next
        // initialize() builds fresh instances, while the eagerly created holders keep theirs.
        CompositeStoppable.SingletonHolder.getInstance().stop();
        sessionManagerHolder = null;
        sessionStoreHolder = null;
        appManagerHolder = null;
        userManagerHolder = null;
        uploaderHolder = null;
        pendingStoreHolder = null;
        eventQueueHolder = null;
    }
}
