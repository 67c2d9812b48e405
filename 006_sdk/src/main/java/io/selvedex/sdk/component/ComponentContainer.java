/*
 * Wires the SDK's components together by hand, each held in a LazyValue so it is created on first
 * request and then reused. Factories fetch their dependencies through the container's own getters
 * and holders, so resolving one component can build a chain. For example, the EventBuffer pulls in
 * an EventUploader, a NetworkClientImpl, an EventSender, the Storage and the NetworkProvider. Two
 * steps must come first: the context field must be set, since most chains end at getContext.
 * initComponents must also run before any holder it assigns is read, because those fields start
 * out null.
 */
package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.core.EventProcessor;
import io.selvedex.sdk.core.EventQueue;
import io.selvedex.sdk.core.PreferenceStore;
import io.selvedex.sdk.core.Tracker;
import io.selvedex.sdk.event.DefaultReferrerCallback;
import io.selvedex.sdk.event.EventBuffer;
import io.selvedex.sdk.event.EventDatabase;
import io.selvedex.sdk.event.EventUploader;
import io.selvedex.sdk.event.NetworkClient;
import io.selvedex.sdk.event.NetworkClientImpl;
import io.selvedex.sdk.event.ReferrerCallback;
import io.selvedex.sdk.event.SamplingFilter;
import io.selvedex.sdk.event.SessionManager;
import io.selvedex.sdk.event.SessionStore;
import io.selvedex.sdk.event.SqlHelper;
import io.selvedex.sdk.network.AndroidNetworkProvider;
import io.selvedex.sdk.network.NetworkProvider;
import io.selvedex.sdk.pipeline.EventConfig;
import io.selvedex.sdk.pipeline.EventSender;
import io.selvedex.sdk.pipeline.PendingEventQueue;
import io.selvedex.sdk.settings.Settings;
import io.selvedex.sdk.state.StateStore;
import io.selvedex.sdk.storage.ContainerSettings;
import io.selvedex.sdk.storage.Storage;

public class ComponentContainer implements ComponentProvider {

    /**
     * Its factory takes nothing from the container, so getDefaultSession can resolve it even
     * before context is set.
     */
    public LazyValue<ReferrerCallback> defaultSession = LazyValue.of(DefaultReferrerCallback::new);
    /**
     * Needs the context, so the Storage behind getDataSource can be built only after context is
     * assigned.
     */
    public LazyValue<NetworkProvider> networkHolder = LazyValue.of(() -> new AndroidNetworkProvider(getContext()));
    public LazyValue<Storage> loaderHolder = LazyValue.of(this::createLoader);
    public LazyValue<Settings> settingsHolder = LazyValue.of(() -> new ContainerSettings(this));
    public LazyValue<EventSender> eventSenderHolder = LazyValue.of(() -> new EventSender(getDataSource(), getContext()));
    public LazyValue<PendingEventQueue> eventQueueHolder = LazyValue.of(() -> new PendingEventQueue(getDataSource(), getContext()));
    public LazyValue<EventDatabase> eventDatabaseHolder;
    public LazyValue<SessionManager> sessionManagerHolder;

    public LazyValue<NetworkClient> eventStoreHolder = LazyValue.of(() -> new NetworkClientImpl(getDataSource(), getContext(), getEventSender()));
    public LazyValue<SessionStore> sessionStoreHolder;
    public LazyValue<EventProcessor> eventProcessorHolder = LazyValue.of(() -> new EventProcessor(getDataSource(), getContext()));
    public LazyValue<PreferenceStore> cacheHolder;
    public LazyValue<Tracker> trackerHolder = LazyValue.of(() -> new Tracker(getDataSource(), getSettings()));
    public LazyValue<EventQueue> queueHolder;
    public LazyValue<EventBuffer> gatewayHolder;

    /**
     * Holds an EventUploader, built from the NetworkClient in eventStoreHolder and the Storage.
     */
    public LazyValue<EventUploader> configHolder;

    public LazyValue<SqlHelper> sqlHolder = LazyValue.of(this::createSqlHelper);
    /**
     * Holds the SamplingFilter that getConfig returns.
     */
    public LazyValue<SamplingFilter> senderHolder = LazyValue.of(() -> new SamplingFilter(getDataSource()));
    /**
     * Must be assigned before resolving any component that needs it; getContext throws
     * ComponentException while it is null.
     */
    public Context context;
    public StateStore store;

    private EventBuffer createSender() throws ComponentException {
        // Relies on configHolder having been assigned by initComponents.
        return new EventBuffer(configHolder.get(), new EventConfig());
    }

    private EventUploader createQueue() throws ComponentException {
        return new EventUploader(eventStoreHolder.get(), getDataSource());
    }

    private SessionManager createSessionManager() throws ComponentException {
        // Receives the same EventDatabase, SqlHelper and EventUploader instances that other
        // components obtain from these holders.
        return new SessionManager(getDataSource(), eventDatabaseHolder.get(), sqlHolder.get(), configHolder.get());
    }

    private PreferenceStore createCache() throws ComponentException {
        return new PreferenceStore(getDataSource(), sessionStoreHolder.get());
    }

    private EventQueue createEventProcessor() throws ComponentException {
        return new EventQueue(getDataSource(), eventProcessorHolder.get(), getSettings(), sessionStoreHolder.get(), sessionManagerHolder.get());
    }

    private EventDatabase createEventDatabase() throws ComponentException {
        return new EventDatabase(networkHolder.get(), getDefaultSession(), getDataSource());
    }

    private SqlHelper createSqlHelper() throws ComponentException {
        Context context = getContext();
        return new SqlHelper(context, "abrix.v2.sql", null, 1);
    }

    private Storage createLoader() throws ComponentException {
        return new Storage(networkHolder.get(), getDefaultSession());
    }

    public ReferrerCallback getDefaultSession() {
        try {
            return defaultSession.get();
        } catch (ComponentException exception) {
            // The fallback is not cached, so the holder's value stays unset and a later call tries
            // the holder again.
            return new DefaultReferrerCallback();
        }
    }

    @Override
    public Storage getDataSource() throws ComponentException {
        return loaderHolder.get();
    }

    @Override
    public Context getContext() throws ComponentException {
        if (context != null) {
            return context;
        }
        throw new ComponentException("안드로이드 컨텍스트를 먼저 입력해야 합니다.");
    }

    @Override
    public EventDatabase getEventStore() throws ComponentException {
        return eventDatabaseHolder.get();
    }

    @Override
    public EventQueue getQueue() throws ComponentException {
        return queueHolder.get();
    }

    @Override
    public PreferenceStore getPreferenceStore() throws ComponentException {
        return cacheHolder.get();
    }

    @Override
    public EventBuffer getGateway() throws ComponentException {
        return gatewayHolder.get();
    }

    public EventSender getEventSender() throws ComponentException {
        return eventSenderHolder.get();
    }

    public PendingEventQueue getEventQueue() throws ComponentException {
        return eventQueueHolder.get();
    }

    public Settings getSettings() throws ComponentException {
        return settingsHolder.get();
    }

    @Override
    public Tracker getTracker() throws ComponentException {
        return trackerHolder.get();
    }

    @Override
    public SamplingFilter getConfig() throws ComponentException {
        return senderHolder.get();
    }

    // Creates the holders whose factories depend on other components.
    public void initComponents() {
        eventDatabaseHolder = LazyValue.of(this::createEventDatabase);
        sessionStoreHolder = LazyValue.of(() -> new SessionStore(getDataSource()));
        // queueHolder builds an EventQueue through createEventProcessor, which also reads
        // sessionStoreHolder and sessionManagerHolder. Because every holder is lazy, the order of
        // these assignments does not matter, provided all of them are made before the first get.
        queueHolder = LazyValue.of(this::createEventProcessor);
        cacheHolder = LazyValue.of(this::createCache);
        sessionManagerHolder = LazyValue.of(this::createSessionManager);
        configHolder = LazyValue.of(this::createQueue);
        gatewayHolder = LazyValue.of(this::createSender);
    }

}
