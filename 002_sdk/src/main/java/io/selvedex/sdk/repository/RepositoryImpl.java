/*
 * Implements SdkCore by wiring the event pipeline and the server calls around a DataRegistry and a
 * UserPropertyManager taken from ComponentRegistry. Session events go from applyConfig through
 * SessionRequestBuilder into the EventPackagingFacade buffer, and pause, resume and stop decide
 * when the underlying EventQueue is flushed. loadConfig and loadUserData make server calls whose
 * callbacks write results into the registry. loadUserData sets the eventSent flag, after which
 * loadConfig returns early. startSession watches Wi-Fi through ConnectivityManager to drive a
 * socket ping, while deleteUserData and restart send lifecycle requests that report to the
 * caller's listener.
 */
package io.selvedex.sdk.repository;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.core.data.DataUnit;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentRegistry;
import io.selvedex.sdk.component.DataModule;
import io.selvedex.sdk.component.EventBuffer;
import io.selvedex.sdk.component.EventPackagingFacade;
import io.selvedex.sdk.component.EventQueue;
import io.selvedex.sdk.component.EventQueueFlushTask;
import io.selvedex.sdk.component.SkbPingScheduler;
import io.selvedex.sdk.component.TimerRegistry;
import io.selvedex.sdk.component.UploadScheduler;
import io.selvedex.sdk.configuration.SdkController2;
import io.selvedex.sdk.state.RemoteConfig;
import io.selvedex.sdk.state.SdkState;
import io.selvedex.sdk.core.collector.EventInfoCollector;
import io.selvedex.sdk.state.collector.SessionInfoCollector;
import io.selvedex.sdk.network.ApiConnectionManager;
import io.selvedex.sdk.network.ApiHttpClient;
import io.selvedex.sdk.core.network.SocketClient;
import io.selvedex.sdk.core.network.SocketClientManager;
import io.selvedex.sdk.payload.ErasureRequestBuilder;
import io.selvedex.sdk.core.payload.LifecycleRequestBuilder;
import io.selvedex.sdk.payload.SessionRequestBuilder;
import io.selvedex.sdk.domain.Endpoints;
import io.selvedex.sdk.domain.SdkCore;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.model.ApiRequest;
import io.selvedex.sdk.domain.model.DrState;
import io.selvedex.sdk.domain.model.ProfileData;
import io.selvedex.sdk.domain.model.RequestSpec;
import io.selvedex.sdk.domain.model.SessionRequest;
import io.selvedex.sdk.domain.model.UserEvent;
import io.selvedex.sdk.utils.SdkHelpers;

import java.util.Map;
import java.util.Queue;

/**
 * Session, Event,  User Profile등의 구현이 실제 일어난다.
 */
public final class RepositoryImpl implements SdkCore
{

    private Context context;
    private ComponentRegistry config;
    private UserPropertyManager userProperties;
    /**
     * The registry is also handed to UserPropertyManager, the request builders and the HTTP
     * client; each value this class writes into it uses priority 5.
     */
    DataRegistry registry;
    private DataModule logger;
    private EventPackagingFacade eventRepository;
    private EventBuffer flusher;
    private EventQueue eventStore;
    /**
     * Replaced on each startSession; the network callback reads this field when the callback runs.
     */
    SkbPingScheduler syncScheduler;
    private ConnectivityManager connectivityManager;
    /**
     * Held so that the next startSession can unregister it before registering a new one.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    private SessionInfoCollector deviceInfo;

    /**
     * Builds the chain EventQueue, then EventBuffer, then EventPackagingFacade over the registry.
     * If a getter throws ComponentException or EventBuffer throws, the exception is logged or
     * ignored, and every field assigned after that point stays null.
     */
    public RepositoryImpl(ComponentRegistry componentRegistry)
    {
        this.config = componentRegistry;
        this.logger = componentRegistry.getLogger();
        try {
            userProperties = componentRegistry.getUserPropertyManager();
            registry = componentRegistry.getDataRegistry();
            context = componentRegistry.getContext();
            eventStore = new EventQueue(componentRegistry.getEventStorage(), registry);
            flusher = new EventBuffer(eventStore);
            eventRepository = new EventPackagingFacade(new EventInfoCollector(), flusher);
            deviceInfo = componentRegistry.getSessionInfoCollector();

        } catch (ComponentRegistry.ComponentException e) {
            logger.error(
            "RepositoryImpl : 컴포넌트를 만들지 못했습니다."
            );
        } catch (EventBuffer.EventBufferException e) {
            // EventBuffer 생성 예외는 무시한다.
        }
    }


    /**
     * Returns whether the event changed any stored property rather than checking permission, and
     * it consumes the event's action queue.
     */
    @Override
    public final Boolean isAllowed(UserEvent event)
    {
        return userProperties.applyChanges(event);
    }

    @Override
    public final void start()
    {
        // Reapplies the config already held in the registry without any network call.
        RemoteConfig rconf = RemoteConfig.getInstance();
        rconf.applyStoredConfig(registry);
    }

    @Override
    public final void applyConfig(AbxEvent abxEvent)
    {
        SessionRequestBuilder builder = new SessionRequestBuilder(userProperties, registry);
        builder.event = abxEvent;
        SessionRequest req = (SessionRequest) builder.buildRequest();
        // Events whose name or group is blocked are not buffered, but their id is still recorded
        // below.
        if (!EventPackagingFacade.isBlocked(req.eventName, req.group)) {
            eventRepository.buffer.add(req, eventRepository.collector.collect(req.eventName));
        }
        // Priority 5 with persistence set, so this id replaces any stored id of priority 5 or
        // lower and marks the registry dirty for the next save.
        registry.put(
        new DataUnit(
        DataKey.STRING_PREV_ID,
        abxEvent.eventId,
        5,
        getClass().getName(),
        true
        )
        );
        // The flush happens only when all three conditions hold: there is no network, configLoaded
        // is false, and the event is named exactly end_session.
        if (!SdkHelpers.isNetworkConnected(context)) {
            if (!SdkState.SdkStateHolder.getInstance().configLoaded.get()) {
                if (abxEvent.eventName.equals("end_session")) {
                    flusher.flush();
                }
            }
        }
    }

    @Override
    public final void pause()
    {
        eventRepository.buffer.pause();
    }

    @Override
    public final void resume()
    {
        // The flush task runs against the same EventQueue that the buffer feeds.
        EventQueue queue = eventRepository.buffer.queue;
        Runnable flushTask = new EventQueueFlushTask(queue);
        UploadScheduler scheduler = UploadScheduler.InstanceHolder.getInstance();
        Queue<?> pending = queue.pendingQueue;
        AbxLog.d("EventQueue size : " + pending.size(), true);
        scheduler.refresh();
        // 대기 중인 이벤트가 최대 크기의 1/10 이상이면 바로 전송한다
        if (pending.peek() != null && pending.size() >= scheduler.maxQueueSize / 10) {
            // Runs synchronously on the calling thread. With maxQueueSize 100 the threshold is 100
            // / 10 = 10, so 9 pending events wait and 10 are flushed. With maxQueueSize below 10
            // the integer threshold is 0, and any non-empty queue is flushed.
            flushTask.run();
        }
    }

    @Override
    public final void stop()
    {
        flusher.flush();
    }

    /**
     * Sets networkCallback to null after unregistering, so a repeated call does nothing; below API
     * 21 it never unregisters.
     */
    private void unregisterNetworkCallback()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
        && connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    /**
     * Fetches the app's static config with a GET request. On success it applies the response and
     * then the stored config to the registry. It returns early once eventSent is set or when all
     * processing is stopped.
     */
    @Override
    public final void loadConfig()
    {
        // SDKState 확인
        if (SdkState.SdkStateHolder.getInstance().eventSent.get()) return;
        if (SdkState.SdkStateHolder.getInstance().allProcessStopped.get()) {
            AbxLog.d("SELVEDEX ALL STOP :: don't synchronize with server", false);
            return;
        }

        AbxLog.d("Trying to get application settings..", false);
        AbxLog.d("requestAppConfig API called!", true);

        try {
            ApiConnectionManager spl = new ApiConnectionManager(
            new ApiConnectionManager.ResponseListener()
            {
                @Override
                public final void onSuccess(String response, int responseCode)
                {
                    AbxLog.d("App-Config : connectSuccess ! : " + response, true);
                    RemoteConfig rconf = RemoteConfig.getInstance();
                    // The server response is applied first, then the stored config is applied as
                    // start does.
                    rconf.applyServerConfig(response, registry);
                    rconf.applyStoredConfig(registry);
                }

                @Override
                public final void onFailure(int responseCode)
                {
                    AbxLog.w("AppSyncConfig Failed : Can not get S3 config.json file....  responseCode : " + responseCode, true);
                }
            }
            );
            // A missing app key gives null, which String.format writes into the URL as the text
            // "null".
            String appKey = registry.getString(DataKey.STRING_APPKEY, null);
            String requestUrl = String
            .format(Endpoints.staticConfigUrl, appKey);

            ApiHttpClient httpClient = new ApiHttpClient(registry, context);

            httpClient.requestUrl = requestUrl;
            httpClient.method = ApiHttpClient.RequestMethod.GET;
            // The result arrives through the listener above; exceptions thrown while building or
            // sending are only logged.
            spl.handleResponse(httpClient);
        } catch (Exception e) {
            AbxLog.e("API Error: " + e.getMessage(), false);
        }
    }

    /**
     * Sends the erasure request built from the registry and records the outcome. Both success and
     * failure set LONG_GDPR_FORGETME to 1. Only success sets LONG_GDPR_FORGETME_SERVER_SYNC to 1
     * and sets sessionOpen.
     */
    @Override
    public final void loadUserData()
    {
        try {
            ApiConnectionManager client = new ApiConnectionManager(new ApiConnectionManager.ResponseListener()
            {
                @Override
                public void onSuccess(String response, int responseCode)
                {
                    AbxLog.d("GDPR connect success!!", true);
                    // Inside the anonymous listener, getClass() returns the listener's own class,
                    // so the provider names that class and not RepositoryImpl.
                    registry.put(
                    new DataUnit(
                    DataKey.LONG_GDPR_FORGETME,
                    1L,
                    5,
                    getClass().getName(),
                    true
                    )
                    );
                    registry.put(
                    new DataUnit(
                    DataKey.LONG_GDPR_FORGETME_SERVER_SYNC,
                    1L,
                    5,
                    getClass().getName(),
                    true
                    )
                    );
                    SdkState.SdkStateHolder.getInstance().sessionOpen.getAndSet(true);
                }

                @Override
                public void onFailure(int responseCode)
                {
                    AbxLog.d("GDPR connect failed!! responseCode : " + responseCode, true);
                    registry.put(
                    new DataUnit(
                    DataKey.LONG_GDPR_FORGETME,
                    1L,
                    5,
                    getClass().getName(),
                    true
                    )
                    );
                    // A 0 here records that the server did not confirm the request.
                    registry.put(
                    new DataUnit(
                    DataKey.LONG_GDPR_FORGETME_SERVER_SYNC,
                    0L,
                    5,
                    getClass().getName(),
                    true
                    )
                    );
                }
            });

            ErasureRequestBuilder erasureBuilder = new ErasureRequestBuilder(registry);
            RequestSpec erasureRequest = erasureBuilder.buildErasureRequest();


            ApiHttpClient httpClient = new ApiHttpClient(registry, context).prepare(erasureRequest);

            client.handleResponse(httpClient);
        } catch (Exception e) {
            AbxLog.e("API Error: " + e.getMessage(), false);
            AbxLog.e("GDPR Request Error: " + e.getMessage(), true);
        }
        // This flag is set whatever the outcome, so every later loadConfig returns at once; save
        // then persists the persistent units written so far.
        SdkState.SdkStateHolder.getInstance().eventSent.getAndSet(true);
        registry.save();
    }

    /**
     * On API 21 and above only, it creates a fresh SkbPingScheduler and registers a Wi-Fi
     * callback. Any earlier callback is unregistered first, so only one stays registered.
     */
    @Override
    public final void startSession()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            syncScheduler = new SkbPingScheduler(registry);

            unregisterNetworkCallback();
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            networkCallback = null;

            NetworkRequest.Builder builder;
            builder = new NetworkRequest.Builder();
            // Only Wi-Fi transport matches this request, so other networks never trigger the ping.
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest request = builder.build();
            networkCallback = new ConnectivityManager.NetworkCallback()
            {
                @Override
                public void onAvailable(Network network)
                {
                    super.onAvailable(network);
                    // The field is read when the callback runs, so the callback uses the scheduler
                    // from the latest startSession.
                    SkbPingScheduler scheduler = syncScheduler;
                    if (SdkController2.SingletonHolder.getInstance().isRestricted()) {
                        AbxLog.d("SKB:: Cannot connect due to gdpr setting || DRState. Cancel repeat.", true);
                        return;
                    }
                    AbxLog.d("SKB:: Wifi is connected!", true);
                    // The literal is the fallback used when no address is stored under this key.
                    String ipPort = scheduler.registry.getString(DataKey.STRING_S3_CONFIG_SK_IP_PORT, "12700000000104200");
                    SocketClient socketClient = new SocketClient(ipPort, scheduler.createPayload());
                    SocketClientManager socketManager = scheduler.socketManager;
                    // The client is built before this check, but nothing is sent while the SDK is
                    // paused.
                    if (SdkState.SdkStateHolder.getInstance().paused.get()) {
                        AbxLog.d("SocketClientManager :: Skip request due to pause state", true);
                        return;
                    }
                    socketClient.connect();
                    // Only response codes 200 and 201 count as success; every other code goes to
                    // onFailure.
                    if (socketClient.responseCode != 200 && socketClient.responseCode != 201) {
                        socketManager.callback.onFailure();
                        return;
                    }
                    socketManager.callback.onSuccess();
                }

                @Override
                public void onLost(Network network)
                {
                    super.onLost(network);
                    SkbPingScheduler scheduler = syncScheduler;
                    // Setting timer to null after cancel makes repeated losses skip the second
                    // cancel.
                    if (scheduler.timer != null) {
                        scheduler.timer.cancel();
                        scheduler.timer = null;
                        AbxLog.d("SKB:: Wifi is disconnected! Cancel repeat.", true);
                    }
                }
            };
            connectivityManager.registerNetworkCallback(request, networkCallback);
        }
    }

    /**
     * Cancels the reserve, skb and upload timers and removes every current user property. It then
     * empties the pending event queue and sends a DELETE lifecycle request whose result goes to
     * the caller's listener.
     */
    @Override
    public final void deleteUserData(String reason, ApiConnectionManager.ResponseListener listener)
    {
        TimerRegistry tr = TimerRegistry.InstanceHolder.getInstance();
        if (tr.reserveTimer != null)
            tr.reserveTimer.cancel();
        if (tr.skbTimer != null)
            tr.skbTimer.cancel();
        if (tr.uploadTimer != null)
            tr.uploadTimer.cancel();

        ProfileData data = userProperties.snapshot();
        UserEvent clearAll = new UserEvent();

        // Builds one removal per key in the snapshot copy, so the loop never iterates the live
        // property map.
        for (Map.Entry<String, Object> entry : data.properties.entrySet())
            clearAll.remove(entry.getKey());


        // Applying the removals clears the properties and saves them under LAST_USER_PROPERTY; if
        // any existed, a new snapshot id is stored.
        isAllowed(clearAll);
        // Queued events are dropped without being sent.
        eventStore.pendingQueue.clear();
        try {
            ApiConnectionManager client = new ApiConnectionManager(listener);
            LifecycleRequestBuilder builder = new LifecycleRequestBuilder(config, reason, ApiRequest.Type.DELETE);
            RequestSpec requestSpec = builder.buildRequest();
            ApiHttpClient httpClient = new ApiHttpClient(registry, context).prepare(requestSpec);
            client.handleResponse(httpClient);
        } catch (Exception e) {
            AbxLog.e("Restart API Request Error: " + e.getMessage(), true);
        }
    }

    /**
     * Chooses the request by DrState: DEFAULT sends RESTART, DISABLED sends INITIALIZE built by
     * buildDisabledRequest, and any other state sends INITIALIZE built by buildRequest. The
     * request is sent once with no retry, and errors are only logged.
     */
    @Override
    public final void restart(String reason, ApiConnectionManager.ResponseListener listener)
    {
        ApiConnectionManager client = new ApiConnectionManager(listener);
        RequestSpec requestSpec;
        if (SdkController2.SingletonHolder.getInstance().getDrState() != DrState.DEFAULT) {
            LifecycleRequestBuilder builder = new LifecycleRequestBuilder(config, reason, ApiRequest.Type.INITIALIZE);
            requestSpec = SdkController2.SingletonHolder.getInstance().getDrState() == DrState.DISABLED ? builder.buildDisabledRequest() : builder.buildRequest();
        } else {
            LifecycleRequestBuilder builder = new LifecycleRequestBuilder(config, reason, ApiRequest.Type.RESTART);
            requestSpec = builder.buildRequest();
        }
        ApiHttpClient httpClient = null;
        try {
            httpClient = new ApiHttpClient(registry, context).prepare(requestSpec);
            client.handleResponseNoRetry(httpClient);
        } catch (Exception e) {
            AbxLog.e("Restart API Request Error: " + e.getMessage(), true);
        }
    }

}
