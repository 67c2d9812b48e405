/*
 * Wires the services obtained from a ServiceContainer into event logging, in-app message fetching,
 * SDK reset and restart, and the action-history feature. An event passes through logEvent in a
 * fixed order: config blocking, in-app message matching, sampling, EventModel building and
 * delivery. Action-history requests are queued on one single-thread executor, so local SQLite work
 * and the related network calls run one at a time in submission order. resetSdk shuts that
 * executor down and wipes the shared storage except for the app key and secret. restartSdk with a
 * server sync can then recreate both the table and the executor.
 */
package io.selvedex.sdk.registry;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.igaworks.v2.core.SelveDexRm;
import com.pci.beacon.PCI;

import io.selvedex.sdk.actionhistory.ActionHistoryStore;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.config.S3ConfigHandler;
import io.selvedex.sdk.event.SessionState;
import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.device.DeviceInfoCollector;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionContent;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.ActionHistoryQueryRequest;
import io.selvedex.sdk.domain.model.ActionHistoryRequest;
import io.selvedex.sdk.domain.model.CommonInfo;
import io.selvedex.sdk.domain.model.DataRequest;
import io.selvedex.sdk.domain.model.DeleteSyncStatus;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.domain.model.IdentityInfo;
import io.selvedex.sdk.domain.model.InAppMessageRequest;
import io.selvedex.sdk.domain.model.MapDataModel;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.data.TrackedEvent;
import io.selvedex.sdk.event.Component;
import io.selvedex.sdk.event.EventHandler;
import io.selvedex.sdk.event.SamplingFilter;
import io.selvedex.sdk.event.ServiceContainer;
import io.selvedex.sdk.event.SnapshotProvider;
import io.selvedex.sdk.event.UserPropertyStore;
import io.selvedex.sdk.helper.MiscUtils;
import io.selvedex.sdk.inappmessage.InAppMessageManager;
import io.selvedex.sdk.network.Request;
import io.selvedex.sdk.network.RequestSender;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.provider.CommonDataProvider;
import io.selvedex.sdk.provider.EventModelProvider;
import io.selvedex.sdk.provider.RestartEventProvider;
import io.selvedex.sdk.repository.AppComponents;
import io.selvedex.sdk.storage2.SharedPrefsLocator;
import io.selvedex.sdk.ui.inappmessage.InAppMessageRepository;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class RepositoryImpl implements AppComponents {
    public ActionHistoryStore actionHistoryStore;
    public UserPropertyStore apiProvider;
    /**
     * Single-thread executor for all action-history work; after resetSdk shuts it down, the public
     * action-history methods refuse work until restartSdk replaces it.
     */
    public ExecutorService executor;
    public Component component;
    public Context context;
    /**
     * Key-value store for config flags, identifiers and timestamps read throughout this class;
     * resetSdk replaces its in-memory map and clears its SharedPreferences backing.
     */
    public DataRegistry storage;
    public DeviceInfoCollector deviceInfo;
    /**
     * Config-based filter consulted first in logEvent; a blocked action and namespace pair is
     * dropped before anything else happens.
     */
    public S3ConfigHandler eventFilter;
    /**
     * Sampling filter applied in logEvent after the in-app message check.
     */
    public SamplingFilter eventBlocker;
    public SessionState sessionState;
    public EventHandler eventLogger;
    /**
     * In-app message repository handed to the fetch sender as user data and cleared by resetSdk.
     */
    public InAppMessageRepository inAppMessageDao;

    /**
     * Every dependency comes from the component cast to ServiceContainer. If the cast or any
     * getter throws, the exception is only logged and the fields assigned after the failing step
     * stay null. storage and context are read first because InAppMessageRepository and
     * ActionHistoryStore are built from them.
     */
    public RepositoryImpl(Component component) {
        ServiceContainer serviceContainer;
        this.component = component;

        try {
            serviceContainer = (ServiceContainer) component;
            storage = serviceContainer.getKeyValueStore();
            context = serviceContainer.getContext();
            inAppMessageDao = new InAppMessageRepository(context, storage);
            deviceInfo = serviceContainer.getReferrer();
            actionHistoryStore = new ActionHistoryStore(context, storage);
            // This is the executor the action-history methods check; it exists from construction
            // until resetSdk.
            executor = Executors.newSingleThreadExecutor();

            sessionState = serviceContainer.getEventListeners();
            eventFilter = serviceContainer.getEventConnector();
            apiProvider = serviceContainer.getApiClient();
            eventBlocker = serviceContainer.getDataRepository();
            eventLogger = serviceContainer.getEventHandler();

            // Initialize AB InAppMessageManager
            InAppMessageManager.getInstance().setFactory(serviceContainer);
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    /**
     * Builds the EventModel from the record with the user-property snapshot provider apiProvider
     * and storage; initialize instead uses an empty snapshot provider for its restart event.
     */
    @Override
    public EventModel createEventModel(final TrackedEvent eventRecord) {
        AtomicReference<EventModel> eventModel = new AtomicReference<>();
        EventModelProvider eventModelProvider = new EventModelProvider(
                apiProvider, storage
        );
        eventModelProvider.eventRecord = eventRecord;
        eventModel.getAndSet(eventModelProvider.buildEvent());
        return eventModel.get();
    }

    /**
     * The order matters here. The config filter runs first and drops the event entirely. The
     * in-app message check runs before sampling, so an event dropped by sampling can still trigger
     * a message. Only sampled-in events are built, sent and recorded as the previous event id.
     */
    public void logEvent(TrackedEvent eventRecord) {
        if (eventFilter.isEventBlocked(eventRecord.action, eventRecord.namespace)) return;

        //AB InAppMessage Impression
        JSONObject jsonObject = CommonUtils.getJSONObjectFromMap(eventRecord.params);
        // The key has the form namespace:action; for example, namespace abx and action login give
        // abx:login, the lookup key for event-triggered messages.
        String eventKey = buildKey(eventRecord.namespace, eventRecord.action);

        DfnInAppMessage dfnInAppMessage = null;
        InAppMessageManager inAppMessageManager = InAppMessageManager.getInstance();
        if (inAppMessageManager.canShowInAppMessage()) {
            // Events without params match on the key alone. Events with params also need an active
            // manager, an attached activity and a factory before attribute matching is tried, and
            // a matching error only logs a warning.
            if (CommonUtils.isNullOrEmpty(jsonObject)) {
                dfnInAppMessage = inAppMessageManager.getInAppMessageByEventName(eventKey);
            } else {
                if (false == inAppMessageManager.isInAppMessageActive()) {
                    // DO NOTHING
                } else if (CommonUtils.isNull(inAppMessageManager.getActivity())) {
                    AbxLog.d("getInAppMessageByEventNameWithParam activity is null", true);
                } else if (CommonUtils.isNull(inAppMessageManager.factory)) {
                    AbxLog.d("factory is null", true);
                } else {
                    InAppMessageRepository viewFactory = inAppMessageManager.getViewFactory();
                    try {
                        dfnInAppMessage = viewFactory.getInAppMessageByEventAttr(eventKey, jsonObject);
                    } catch (Exception e) {
                        AbxLog.w(e, true);
                    }
                }
            }
            // show is called even when no message matched, and then gets null.
            inAppMessageManager.show(dfnInAppMessage, null, false);
        }

        // Sampling
        if (eventBlocker.isEventBlocked(eventRecord)) return;

        // Convert Event Entity into EventModel
        EventModel eventModel = createEventModel(eventRecord);
        // createEventModel returns the provider's result as is, so a null build ends processing
        // before delivery.
        if (eventModel == null) {
            AbxLog.e("repositoryImpl::logEvent error!! eventModel is null", true);
            return;
        }

        // Delivery : Send EventModel to Server
        eventLogger.sendSingleEvent(eventModel, null);

        // Store new prevID
        if (false == "adid_changed".equals(eventModel.eventName)) {
            // Every sent event except adid_changed becomes the stored previous id; initialize
            // later clears this key and sets it to the restart event id.
            storage.put(new TypedParam(DataKey.STRING_PREV_ID, eventRecord.eventId, 5,
                    RepositoryImpl.class.getName(), true));
        }

        // End Session Event
        boolean isEndSession = false;
        if (false == MiscUtils.isNetworkConnected(context) && false == sessionState.isForeground.get()) {
            if (eventRecord.action.equals("end_session")) isEndSession = true;
        }
        if (isEndSession) {
        }
    }

    @Override
    public final String buildKey(String groupCode, String eventName) {
        // Capacity is sized exactly for both parts plus the colon; a null groupCode or eventName
        // throws NullPointerException from length().
        StringBuilder builder = new StringBuilder(groupCode.length() + eventName.length() + 1);
        builder.append(groupCode);
        builder.append(":");
        builder.append(eventName);
        return builder.toString();
    }

    /**
     * Reads the API client's snapshot, preferring abx:user_id over user_id, and drops the first
     * seven characters, the length of the "string:" prefix that isUserIdMatched adds:
     * "string:u123" becomes "u123". It returns an empty string when there are no properties or
     * neither key exists. When a key exists but both values are null or empty, that user_id value
     * is returned unchanged.
     */
    @Override
    public String getUserId() {
        String userId = "";

        MapDataModel mapDataModel = ((ServiceContainer) component).apiClient.getSnapshot();
        if (CommonUtils.isNullOrEmpty(mapDataModel.properties)) return userId;

        if (false == mapDataModel.properties.containsKey("abx:user_id") &&
                false == mapDataModel.properties.containsKey("user_id")) {
            return userId;
        }

        String abxUserId = (String) mapDataModel.properties.get("abx:user_id");
        String selvedexUserId;
        if (false == CommonUtils.isNullOrEmpty(abxUserId)) {
            selvedexUserId = abxUserId.substring(7);
        } else if (false == CommonUtils.isNullOrEmpty(
                selvedexUserId = (String) mapDataModel.properties.get("user_id"))) {
            selvedexUserId = selvedexUserId.substring(7);
        }

        return selvedexUserId;
    }

    /**
     * Unlike getUserId, this reads the SdkController's current user-property model and compares
     * whole stored values. For example, loginId u123 matches a stored "string:u123" under
     * abx:user_id first, then under user_id. No properties, or neither key present, yields false
     * without logging.
     */
    @Override
    public boolean isUserIdMatched(String loginId){
        boolean result = false;

        MapDataModel mapDataModel =
                ((SdkController) ((ServiceContainer) component).listener).getCurrentUserPropertyModel();
        if (CommonUtils.isNullOrEmpty(mapDataModel.properties)) return result;

        if (false == mapDataModel.properties.containsKey("abx:user_id") &&
                false == mapDataModel.properties.containsKey("user_id")) {
            return result;
        }

        String userId = "string:" + loginId;

        if (userId.equals((String) mapDataModel.properties.get("abx:user_id"))) {
            AbxLog.i("userId is matched. input: " + userId, true);
            return true;
        }

        String selvedexUserId = (String) mapDataModel.properties.get("user_id");
        if (userId.equals(selvedexUserId)) {
            AbxLog.i("userId is matched. input: " + userId, true);
            return true;
        }

        AbxLog.i("userId is not matched. userId: " + selvedexUserId, true);
        return false;
    }

    public final boolean isInAppMessageExpired() {
    	// Expired means more than ten calendar days since the last in-app message response, and
    	// with no recorded response (-1) it is never expired; a response stored at noon on day 1
    	// expires after noon on day 11.
    	boolean is_expired = false; 
    	long lastResponseTime = storage.getLong(DataKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, -1L);
    	if (lastResponseTime == -1) return is_expired;

        Date lastResponseDate = new Date(lastResponseTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(lastResponseDate);
    	calendar.add(Calendar.DAY_OF_MONTH, 10);
    	Date expiryDate = calendar.getTime();

    	Date curTime = new Date();
    	if (curTime.after(expiryDate)) is_expired = true;

    	return is_expired;
    }


    @Override
    public void fetchInAppMessage(final boolean forceRefresh, final Completion<Result<Empty>> completion) {
        // Missing config defaults to -1, so the feature counts as off unless the config flag is
        // exactly 1.
        Long inAppMessageActive = storage.getLong(DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L);
        if (inAppMessageActive != 1L) {
            completion.handle(Error.of("InAppMessage is not active!"));
            return;
        }

        // Without forceRefresh, a response younger than the configured minutes is reused. Interval
        // 30 gives 30*60*1000 = 1,800,000 ms, so a response at time T is served from cache until T
        // + 1,800,000. With no stored interval or time, both are -1, the sum is -60001, below now,
        // and a fetch happens.
        if (forceRefresh == false){
            int interval = storage.getInt(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, -1);
            long last_call_time = storage.getLong(DataKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, -1);
            final long EXPIRE_TIME_MIN_TO_MILLI = interval*60*1000;
            if ((last_call_time + EXPIRE_TIME_MIN_TO_MILLI) >= System.currentTimeMillis()){
                AbxLog.d("inAppMessage Data is already cached", true);
                completion.handle(Success.empty());
                return;
            }
        }

        {
            AbxLog.d("inAppMessageApiConnection start ::: ", true);

            try {
                // The sender passes inAppMessageDao back to both callbacks as userData, so the
                // response is saved into, and the cache reset on, that same repository.
                RequestSender requestSender = new RequestSender<InAppMessageRepository>(
                        new RequestSender.Callback<InAppMessageRepository>() {
                            @Override
                            public void onSuccess(String response, int statusCode, InAppMessageRepository userData) {
                                InAppMessageRepository dao = userData;
                                AbxLog.d("Terminated inAppMessageApiConnection", true);

                                AbxLog.d("inAppMessageApiConnection connectSuccess !! ", true);
                                Completion<Result<Empty>> completionHandler = completion;
                                if(completionHandler == null){
                                    AbxLog.d("completion is null", true);
                                } else {
                                    try{
                                        // The response is stored with the current user id from
                                        // getUserId; a save failure reaches the caller as an Error
                                        // instead of success.
                                        dao.saveApiResponse(response, getUserId());
                                        completionHandler.handle(Success.empty());
                                    }catch(Exception e){
                                        AbxLog.d("inserApiResponse2Table jsonerror : " + e, true);
                                        completionHandler.handle(Error.of(e));
                                    }
                                }
                            }
                            @Override
                            public void onFailure(int statusCode, InAppMessageRepository userData) {
                                InAppMessageRepository dao = userData;

                                AbxLog.d("Terminated inAppMessageApiConnection", true);
                                AbxLog.d("inAppMessageApiConnection connectFail !! ", true);
                                // On failure, cached messages survive unless the last successful
                                // response is over ten days old; in that case the cache is cleared
                                // before the error is reported.
                                if(isInAppMessageExpired()) {
                                    AbxLog.d("fetchInAppMessage is expired. All inAppMessage contents is deleted.", true);
                                    
                                    dao.resetCache();

                                    Completion<Result<Empty>> completionHandler = completion;
                                    if (completionHandler == null) {
                                        AbxLog.d("completion is null", true);
                                        return;
                                    }

                                    completionHandler.handle(Error.of("inAppMessageApiConnection connectFail !! fetchInAppMessage is expired. All inAppMessage contents is deleted."));
                                    return;
                                }

                                Completion<Result<Empty>> completionHandler = completion;
                                if (completionHandler == null) {
                                    AbxLog.d("completion is null", true);
                                    return;
                                }

                                completionHandler.handle(Error.of("inAppMessageApiConnection connectFail !!"));
                            }
                        }, inAppMessageDao);

                CommonInfo commonInfo = new CommonDataProvider(
                        storage, context, deviceInfo).buildCommonModel();
                // The stored checksum and, when non-empty, the login id go into the request body;
                // an empty login id is sent as null.
                String checksum = storage.getString(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, "");
                String loginId = SelveDexRm.getUserId();
                if (CommonUtils.isNullOrEmpty(loginId)) {
                    loginId = null;
                }
                final InAppMessageRequest inAppMessageRequest = new InAppMessageRequest(commonInfo, checksum, loginId);

                final String token = storage.getString(DataKey.STRING_IN_APP_MESSAGE_TOKEN, null);

                // The Authorization header is added only when a token has been stored.
                Map<String, String> tokens = new HashMap<>();
                if(token != null) {
                    tokens.put("Authorization", token);
                }

                final Request request = ((ServiceContainer) component).
                        createApiConnection().setHeaders(tokens).post(inAppMessageRequest);
                requestSender.send(request, false);

            } catch (Exception e) {
                // Failures while building or sending the request reach the caller as Error.of(e).
                AbxLog.e("inAppMessageApiConnection Request Error: ", e, true);

                completion.handle(Error.of(e));
            }
        }
    }

    /**
     * Chooses the request by delete and restart sync state. NORMAL builds a RESTART request
     * through RestartEventProvider.buildRequest. INIT_RESTART_NOT_SYNCED rebuilds the first-open
     * event by hand from stored values. Any other non-NORMAL state builds an INITIALIZE request
     * through buildRequest.
     */
    @Override
    public DataRequest initialize(String groupCode) {
        if (MiscUtils.getDrState(storage) != DeleteSyncStatus.NORMAL) {
            RestartEventProvider restartEventProvider = new RestartEventProvider(
                    component, groupCode, DataRequest.RequestType.INITIALIZE);

            if (MiscUtils.getDrState(storage) == DeleteSyncStatus.INIT_RESTART_NOT_SYNCED) {
                // Both collectors run before the identity snapshot and the event are built, as in
                // RestartEventProvider.buildRequest.
                restartEventProvider.sessionTracker.collectDeviceInfo();
                restartEventProvider.eventStore.reportDeviceInfo();

                // 기존 전체 유저 정보 가져오기
                IdentityInfo prevIdentityInfo = new IdentityInfo(
                        restartEventProvider.prefStore.getString(DataKey.STRING_ADID, (String) null),
                        restartEventProvider.prefStore.getString(DataKey.STRING_GAID, (String) null),
                        restartEventProvider.prefStore.getString(DataKey.STRING_UUID, (String) null),
                        restartEventProvider.prefStore.getString(DataKey.STRING_IDFA, (String) null),
                        restartEventProvider.prefStore.getString(DataKey.STRING_IDFV, (String) null),
                        restartEventProvider.prefStore.getString(DataKey.STRING_IGAW_ID, (String) null),
                        restartEventProvider.prefStore.getString(DataKey.STRING_DFN_ID, (String) null),
                        restartEventProvider.prefStore.getBoolean(DataKey.BOOLEAN_AD_ID_OPT_OUT, false),
                        null,
                        restartEventProvider.prefStore.getString(DataKey.STRING_REGISTRATION_ID, (String) null),
                        restartEventProvider.prefStore.getBoolean(DataKey.BOOLEAN_IS_PUSH_ENABLE, false),
                        false
                );

                // One timestamp feeds both fallbacks below, so a freshly created datetime and open
                // id share the same instant.
                long currentTimeMillis = System.currentTimeMillis();

                // The datetime and open id are reused from storage when present, so a retried
                // unsynced init resends the same event id and time; each is created and persisted
                // only when missing.
                String eventDatetime = restartEventProvider.prefStore.getString(DataKey.STRING_INIT_RESTART_EVENT_DATETIME, null);
                if (CommonUtils.isNullOrEmpty(eventDatetime)) {
                    AbxLog.w("getNotSyncedInitRestartDatetime is null", true);
                    eventDatetime = CommonUtils.getCurrentUTCInDBFormat(currentTimeMillis);
                    restartEventProvider.prefStore
                            .put(new TypedParam(DataKey.STRING_INIT_RESTART_EVENT_DATETIME, eventDatetime, 5,
                                    RestartEventProvider.class.getName(), true));
                }

                String lastFirstOpenId = restartEventProvider.prefStore
                        .getString(DataKey.STRING_LAST_OPEN_ID, null);
                if (CommonUtils.isNullOrEmpty(lastFirstOpenId)) {
                    AbxLog.w("getNotSyncedInitRestartLastFirstOpenId is null", true);
                    lastFirstOpenId = CommonUtils.randomUUIDWithCurrentTime(currentTimeMillis);
                    restartEventProvider.saveLastOpenIds(lastFirstOpenId);
                }

                String appKey = restartEventProvider.prefStore
                        .getString(DataKey.STRING_APPKEY, null);

                // 이전 event id 정보 삭제
                restartEventProvider.prefStore.put(new TypedParam(DataKey.STRING_PREV_ID, null, 5,
                        RestartEventProvider.class.getName(), true));
                // If building the payload throws JSONException, the previous id stays cleared and
                // the request carries whatever was put into the payload before the failure.
                JSONObject payload = new JSONObject();

                try {
                    String eventId = lastFirstOpenId;
                    // The event reuses lastFirstOpenId as its id with the stored datetime, and it
                    // is built with an empty snapshot provider, so no user properties are
                    // attached.
                    TrackedEvent eventRecord = new TrackedEvent(eventId, null,
                            "abx", "", null, 0L, 0L, eventDatetime);
                    CommonInfo commonInfo = new CommonDataProvider(restartEventProvider.prefStore,
                            restartEventProvider.context, restartEventProvider.eventStore)
                            .buildCommonModel();
                    EventModelProvider eventModelProvider = new EventModelProvider(
                            new SnapshotProvider.EmptySnapshotProvider(), restartEventProvider.prefStore);
                    eventModelProvider.eventRecord = eventRecord;
                    EventModel eventModel = eventModelProvider.buildEvent();
                    payload.put("common", commonInfo.getJson());
                    payload.put("evt", eventModel.getJson());

                    // 이전 event id 저장
                    restartEventProvider.prefStore.put(new TypedParam(DataKey.STRING_PREV_ID, lastFirstOpenId, 5,
                            RestartEventProvider.class.getName(), true));
                } catch (JSONException e) {
                    AbxLog.e(e, true);
                }

                // The IdentityInfo read at the start goes out with the request, alongside the
                // payload and the stored app key.
                return new DataRequest(prevIdentityInfo, restartEventProvider.eventName,
                        restartEventProvider.requestType, eventDatetime, payload, appKey);
            } else {
                return restartEventProvider.buildRequest();
            }
        } else {
            RestartEventProvider restartEventProvider = new RestartEventProvider(
                    component, groupCode, DataRequest.RequestType.RESTART);
            return restartEventProvider.buildRequest();
        }
    }

    /**
     * When the delete is still unsynced and this call is not a server sync, nothing is reset
     * again. Otherwise it clears in-app messages, drops the ActionHistory table, stops the
     * action-history executor and wipes storage in memory and on disk. It then writes back the app
     * key and secret read beforehand, plus the stopped flags.
     */
    public void resetSdk(boolean isServerSync) {
        DeleteSyncStatus status = MiscUtils.getDrState(storage);
        if (status == DeleteSyncStatus.DELETE_NOT_SYNCED && !isServerSync) {
            AbxLog.e("Delete API failed again!", true);
            return;
        }

        //Used after delete       
        String appKey = storage.getString(DataKey.STRING_APPKEY, (String)null);
        String appSecret = storage.getString(DataKey.STRING_SECRETKEY, (String)null);

    	//Reset all inAppMessage
        InAppMessageRepository dao = inAppMessageDao;
        if(dao == null) {
            AbxLog.w("inAppMessageDAO is null", false);
        } else {
            dao.resetCache();
        }

        //Reset Action History
        try {
            // The table is dropped, not emptied; restartSdk recreates it with CREATE TABLE IF NOT
            // EXISTS.
            SQLiteDatabase writableDatabase = actionHistoryStore.database.getWritableDatabase();
            writableDatabase.execSQL("DROP TABLE IF EXISTS ActionHistory");
            AbxLog.d("ActionHistory Database is deleted", true);
        } catch (Exception e) {
            AbxLog.e(e, true);
        }

        // shutdownNow interrupts running work and discards queued action-history tasks, so their
        // completions are not called.
        if(executor != null) {
    		executor.shutdownNow();
    	}

        // Clear all stored values
        storage.units = new ConcurrentHashMap<>();
        storage.dirty = false;
        ((SharedPrefsLocator) storage.storage).sharedPreferences.edit().clear().apply();

        storage.put(new TypedParam(DataKey.BOOLEAN_IS_SDK_STOPPED, Boolean.TRUE, 5,
                RepositoryImpl.class.getName(), true));
        storage.put(new TypedParam(DataKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, Boolean.valueOf(isServerSync), 5,
                RepositoryImpl.class.getName(), true));

        storage.put(new TypedParam(DataKey.STRING_APPKEY, appKey, 5, RepositoryImpl.class.getName(), true));
        storage.put(new TypedParam(DataKey.STRING_SECRETKEY, appSecret, 5, RepositoryImpl.class.getName(), true));
    }


    /**
     * A restart that is still unsynced and retried without a server sync is ignored. With a server
     * sync, the stored init-restart datetime is cleared, and if the sync state is still not NORMAL
     * the ActionHistory table and the executor are recreated. Every call that passes the first
     * check stores the ad id tracking choice and an unstopped SDK, with the server-sync flag
     * written as the inverse of isServerSync.
     */
    @Override
    public void restartSdk(boolean isServerSync, boolean adIdTrackingEnable) {
        DeleteSyncStatus status = MiscUtils.getDrState(storage);
        if (status == DeleteSyncStatus.INIT_RESTART_NOT_SYNCED && !isServerSync) {
            AbxLog.e("Initialize restart failed again!", true);
            return;
        }

        if(isServerSync){
            // Clearing the datetime makes the next unsynced initialize create and store a fresh
            // one.
            storage.put(new TypedParam(DataKey.STRING_INIT_RESTART_EVENT_DATETIME, null, 5,
                    RepositoryImpl.class.getName(), true));
            DeleteSyncStatus restartStatus = MiscUtils.getDrState(storage);
            if (restartStatus != DeleteSyncStatus.NORMAL) {
                //Re create action history DB
                try {
                    SQLiteDatabase writableDatabase = actionHistoryStore.database.getWritableDatabase();
                    // This schema has to match what ActionHistoryStore and its database read and
                    // write, since resetSdk dropped the table.
                    writableDatabase.execSQL("CREATE TABLE IF NOT EXISTS ActionHistory (HistoryId TEXT UNIQUE, ActionType TEXT ,TimeStamp INT, StepId TEXT, CycleTime TEXT, Contents TEXT, CampaignRevisionNO INT, CampaignId TEXT, GroupCode TEXT, IsServerSynced INT DEFAULT 0, IsRead INT DEFAULT 0)");
                    AbxLog.d("ActionHistory Database is created", true);
                } catch (Exception e) {
                    AbxLog.e(e, true);
                }

                //Using after restart server synced
                executor = Executors.newSingleThreadExecutor();
            }
        }

        //Adid Tracking and SDK status
        storage.put(new TypedParam(DataKey.BOOLEAN_ENABLE_ADID_TRACKING, Boolean.valueOf(adIdTrackingEnable), 5,
                RepositoryImpl.class.getName(), true));
        storage.put(new TypedParam(DataKey.BOOLEAN_IS_SDK_STOPPED, Boolean.FALSE, 5,
                RepositoryImpl.class.getName(), true));
        storage.put(new TypedParam(DataKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, Boolean.valueOf(!isServerSync), 5,
                RepositoryImpl.class.getName(), true));
    }

    ///////////////////////  Start ===> Use ActionHistory Feature!! //////////////////
    @Override
    public void getActionHistoryByIdType(@Nullable final String clientToken, final ActionHistoryIdType idType, final List<String> campaignIds, final Completion<Result<List<ActionHistory>>> completion) {
        // Each public action-history method checks the executor first, since resetSdk leaves it
        // shut down. Callers with a completion get an Error at once, while saveNotification and
        // clearAllActionHistoryAsync drop the work without notice. Accepted work runs on that one
        // thread in submission order.
        if (executor == null || executor.isShutdown()) {
            completion.handle(Error.of("actionHistoryExecutor is not available now!"));
            return;
        }

        // Runs requestActionHistory on the executor; the id type only decides whether the login id
        // is sent.
        executor.submit(() -> requestActionHistory(idType, campaignIds, clientToken, completion));
    }

    @Override
    public void saveNotification(String payload) {
        if (executor == null || executor.isShutdown()) {
            return;
        }

        executor.submit(() -> saveNotificationAction(payload));
    }

    @Override
    public void getActionHistoryRange(final int startIndex, final int endIndex, final List<String> campaignIds, final Completion<Result<List<ActionHistory>>> completion) {
        if (executor == null || executor.isShutdown()) {
            completion.handle(Error.of("actionHistoryExecutor is not available now!"));
            return;
        }

        // The range bounds and campaign ids go unchanged to queryActionHistories on the executor
        // thread.
        executor.submit(() -> queryActionHistoryRange(completion, startIndex, endIndex, campaignIds));
    }

    @Override
    public void getActionHistoryByIds(List<String> campaignIds, Completion<Result<List<ActionHistory>>> completion) {
        if (executor == null || executor.isShutdown()) {
            completion.handle(Error.of("actionHistoryExecutor is not available now!"));
            return;
        }

        executor.submit(() -> queryActionHistory(completion, campaignIds));
    }

    @Override
    public void insertActionHistory(@Nullable final String clientToken, final String historyId, final long timestamp, final Completion<Result<Empty>> completion) {
        if (executor == null || executor.isShutdown()) {
            completion.handle(Error.of("actionHistoryExecutor is not available now!"));
            return;
        }

        // The queued work removes the local record for historyId and timestamp and then requests
        // its deletion on the server; see insertActionHistoryRecord.
        executor.submit(() -> insertActionHistoryRecord(historyId, timestamp, completion, clientToken));
    }

    @Override
    public void deleteActionHistory(@Nullable final String clientToken, @Nullable final ActionHistoryIdType idType, final Completion<Result<Empty>> completion) {
        if (executor == null || executor.isShutdown()) {
            completion.handle(Error.of("actionHistoryExecutor is not available now!"));
            return;
        }

        // The queued work deletes server-synced local rows before asking the server to delete the
        // history for the chosen id.
        executor.submit(() -> sendActionHistory(completion, idType, clientToken));
    }

    @Override
    public void checkActionHistoryDb(final Completion<Result<Empty>> completion) {
        if (executor == null || executor.isShutdown()) {
            completion.handle(Error.of("actionHistoryExecutor is not available now!"));
            return;
        }

        executor.submit(() -> {
            // Only rows already synced with the server are removed, and the completion gets the
            // store's result directly.
            Result<Empty> result = actionHistoryStore.deleteSyncedActionHistories();
            completion.handle(result);
        });
    }

    @Override
    public void clearAllActionHistoryAsync() {
        if (executor == null || executor.isShutdown()) return;
        // There is no completion here, so an unavailable executor is not reported.
        executor.submit(this::clearAllActionHistory);
    }

    private void clearAllActionHistory() {
        Result<Empty> result;
        try {
            // The where clause "1" matches every row, so the table is emptied but kept, unlike the
            // DROP in resetSdk; the outcome is only logged.
            int deletedCount = actionHistoryStore.database.getWritableDatabase().delete("ActionHistory", "1", null);
            AbxLog.d("clearAllActionHistoryInLocalDB: Deleted row count = " + deletedCount, true);
            result = Success.empty();
        } catch (Exception e) {
            result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }

        result.onSuccess((ignored) -> {
            AbxLog.d("clearAllActionHistoryInLocalDB onSuccess!", true);
        }).onFailure((error) -> {
            AbxLog.d("clearAllActionHistoryInLocalDB onFailure: " + error.getMessage(), true);
        });
    }
    ///////////////////////  End action history ///////////////////////////////////////

    @Override
    public void startTvAttribution(String dfnId) {
        // Starts the beacon only when context and dfnId exist, the config flag for attribution
        // without the support library equals 1 (missing counts as 0, which means off), and
        // com.pci.beacon.PCI is on the classpath.
        if(context == null) {
            AbxLog.w("context is null", true);
            return;
        }

        if (CommonUtils.isNullOrEmpty(dfnId)){
            AbxLog.d("dfnId is null", true);
            return;
        }

        Long TvAttributionWithoutSupLibActive = storage.getLong(DataKey.LONG_S3_CONFIG_TV_ATTRIBUTION_WITHOUT_SUPPORT_LIBRARY_ACTIVE, 0L);
        if(TvAttributionWithoutSupLibActive != 1L) {
            AbxLog.d("LONG_S3_CONFIG_TV_ATTRIBUTION_ACTIVE is "+ TvAttributionWithoutSupLibActive, true);
            return;
        }

        // Checking the class by name keeps a missing PCI library from failing at the later PCI
        // calls.
        if( false == CommonUtils.hasClass("com.pci.beacon.PCI") ){
            return;
        }

        AbxLog.i( "startTvAttributionBeacon", true);

        // A new single-thread executor is created on each call, apart from the action-history
        // executor, so beacon startup does not wait behind queued history work.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
            
                // IncompatibleClassChangeError, raised when the PCI classes present differ from
                // the ones this code expects, is ignored without logging.
                try {
                    PCI.with(context).beaconStart(dfnId, "1004");
                    PCI.with(context).DMRStart(dfnId, "1004");
                } catch (java.lang.IncompatibleClassChangeError e) {
                } catch (Exception e) {
                    AbxLog.w(e, true);
                }
            }
        });
    }

    /**
     * Runs on the executor. First the local record for historyId and timestamp is deleted, and a
     * local failure stops here with SQLITE_QUERY_ERROR. The id sent to the server is the login id
     * when one is set, else the stored ADID. A missing app key or id is thrown and caught below,
     * reaching the caller as Error.of(e). The DELETE request is sent once, and
     * DeleteHistoryCallback maps its outcome.
     */
    private void insertActionHistoryRecord(String historyId, long timestamp, Completion<Result<Empty>> completion, String clientToken) {
        Result<Empty> result;
        try {
            result = actionHistoryStore.deleteActionHistory(historyId, timestamp);
        } catch (Exception e) {
            result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        if (!result.isSucceeded()) {
            completion.handle(ActionHistoryError.SQLITE_QUERY_ERROR.getError());
            return;
        }

        // Make request model
        ActionHistoryRequest request = null;
        {
            CommonInfo commonInfo;

            try {
                commonInfo = new CommonDataProvider(
                        storage, context, deviceInfo).buildCommonModel();
                String appKey = storage.getString(DataKey.STRING_APPKEY, null);
                String adid = storage.getString(DataKey.STRING_ADID, null);

                String userId = SelveDexRm.getUserId();
                if (CommonUtils.isNullOrEmpty(userId)) {
                    userId = null;
                }
                ActionHistoryIdType idType = (userId == null) ? ActionHistoryIdType.ADID : ActionHistoryIdType.USER_ID;
                String actionHistoryId = adid;
                if (idType == ActionHistoryIdType.USER_ID) actionHistoryId = userId;

                if (appKey == null) {
                    throw new RuntimeException(ActionHistoryError.NO_APPKEY_ERROR.getErrorMessage());
                }

                if (actionHistoryId == null) {
                    throw new RuntimeException(ActionHistoryError.NULL_ID_ERROR.getErrorMessage());
                }

                request = new ActionHistoryRequest(idType, appKey, actionHistoryId, historyId,
                        timestamp, commonInfo);
            } catch (Exception e) {
                AbxLog.e(e, true);
                completion.handle(Error.of(e));
                return;
            }
        }

        if (request == null) {
            completion.handle(ActionHistoryError.NULL_ACTION_HISTORY_API_MODEL_ERROR.getError());
            return;
        }

        // The client token, when given, becomes the Authorization header for this one request.
        Map<String, String> tokens = new HashMap<>();
        if (clientToken != null) {
            tokens.put("Authorization", clientToken);
        }

        // getActionHistoryApi delete
        final Request deleteRequest = ((ServiceContainer) component)
                .createApiConnection()
                .setHeaders(tokens)
                .delete(request);
        RequestSender<Void> deleteApiRequestSender = new RequestSender<>(
                new DeleteHistoryCallback(this, completion),
                null
        );
        deleteApiRequestSender.sendOnce(deleteRequest);
    }

    /**
     * Parses a push payload and stores it as a local PUSH_ANDROID history row; any parse or insert
     * failure is only logged, and the notification is then not recorded.
     */
    private void saveNotificationAction(String payload) {
        try {
            JSONObject payloadObj = new JSONObject(payload);

            JSONObject customAlert = payloadObj.optJSONObject("custom_alert");
            if (CommonUtils.isNullOrEmpty(customAlert)) {
                customAlert = new JSONObject();
            }

            JSONObject alert;
            // Alert text is chosen by language: the exact language key in custom_alert first, then
            // its first two characters, then the top-level alert object, else an empty object. For
            // example, a language string starting with en and a custom_alert holding only en take
            // the second branch.
            String lang = CommonUtils.getLanguage(actionHistoryStore.context);
            if (customAlert.has(lang)) {
                alert = customAlert.optJSONObject(lang);
            } else if (customAlert.has(lang.substring(0, 2))) {
                lang = lang.substring(0, 2);
                alert = customAlert.optJSONObject(lang);
            } else if (payloadObj.has("alert")) {
                alert = payloadObj.optJSONObject("alert");
            } else {
                alert = new JSONObject();
            }
            
            String title = alert.optString("title");
            String body = alert.optString("body");
            String img = alert.optString("img");
            String largeIcon = alert.optString("large_icon");
            String bigTextTitle = alert.optString("big_text_title");
            String bigTextBody = alert.optString("big_text_body");
            String summaryText = alert.optString("summary_text");

            // get group codes
            String campaignId = payloadObj.optString("abx:gf:campaign_id");
            String stepId = payloadObj.optString("abx:gf:step_id");
            String cycleCount = payloadObj.optString("abx:gf:cycle_time");

            // get message Id
            long notificationId = payloadObj.optLong("notification_id");
            // The history id joins type and notification id; notification_id 42 gives
            // PUSH_ANDROID::42, and a missing id gives 0, so PUSH_ANDROID::0.
            String abxActionId = "PUSH_ANDROID" + "::" + notificationId;

            // get campaign related data
            int campaignRevisionNo = payloadObj.optInt("abx:gf:campaign_revision_no");
            JSONObject deepLinkJson = payloadObj.optJSONObject("deep_link_json");
            String withoutAppUri = payloadObj.optString("deep_link_url");

            // get timestamp
            long currentTime = System.currentTimeMillis();

            // Make content json
            ActionContent actionContent = new ActionContent(notificationId, title, null, body,
                    bigTextTitle, bigTextBody, summaryText,
                    largeIcon, img, deepLinkJson,
                    withoutAppUri, false, null, new ArrayList<>());
            JSONObject contentJsonObject = actionContent.getJson();

            // Stored with the current time, an empty action group and both trailing flags false,
            // where rows fetched from the server pass true for the first flag.
            actionHistoryStore.database.insertActionHistory(abxActionId, "PUSH_ANDROID",
                    contentJsonObject.toString(), currentTime, campaignId, campaignRevisionNo,
                    stepId, cycleCount, "", false, false);
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    /**
     * Runs on the executor. Synced local rows are deleted first, then one DELETE request for the
     * whole id is sent with no history id and time 0. An explicit idType wins; otherwise USER_ID
     * is used when a login id exists, else ADID. An explicit USER_ID with no login id leaves the
     * id null and is reported through Error.of with the NULL_ID_ERROR message.
     */
    private void sendActionHistory(Completion<Result<Empty>> completion, ActionHistoryIdType idType,
                                   String clientToken) {
        Result<Empty> result = actionHistoryStore.deleteSyncedActionHistories();

        if (!result.isSucceeded()) {
            completion.handle(ActionHistoryError.SQLITE_QUERY_ERROR.getError());
            return;
        }

        // Make request model
        ActionHistoryRequest request = null;
        {
            CommonInfo commonInfo;

            try {
                commonInfo = new CommonDataProvider(
                        storage, context, deviceInfo).buildCommonModel();
                String appKey = storage.getString(DataKey.STRING_APPKEY, null);
                String adid = storage.getString(DataKey.STRING_ADID, null);
                long actionTime = 0;

                String userId = SelveDexRm.getUserId();
                if (CommonUtils.isNullOrEmpty(userId)) {
                    userId = null;
                }

                ActionHistoryIdType tempIdType = (idType != null) ? idType :
                        ((userId != null) ? ActionHistoryIdType.USER_ID : ActionHistoryIdType.ADID);
                String actionHistoryId = (tempIdType == ActionHistoryIdType.ADID) ? adid : userId;

                if (appKey == null) {
                    throw new RuntimeException(ActionHistoryError.NO_APPKEY_ERROR.getErrorMessage());
                }

                if (actionHistoryId == null) {
                    throw new RuntimeException(ActionHistoryError.NULL_ID_ERROR.getErrorMessage());
                }

                request = new ActionHistoryRequest(tempIdType, appKey, actionHistoryId, null,
                        actionTime, commonInfo);
            } catch (Exception e) {
                AbxLog.e(e, true);
                completion.handle(Error.of(e));
                return;
            }
        }

        if (request == null) {
            completion.handle(ActionHistoryError.NULL_ACTION_HISTORY_API_MODEL_ERROR.getError());
            return;
        }

        Map<String, String> tokens = new HashMap<>();
        if (clientToken != null) {
            tokens.put("Authorization", clientToken);
        }

        // getActionHistoryApi delete
        final Request deleteRequest = ((ServiceContainer) component)
                .createApiConnection()
                .setHeaders(tokens)
                .delete(request);
        RequestSender<Void> deleteApiRequestSender = new RequestSender<>(
                new DeleteHistoryCallback(this, completion),
                null
        );
        deleteApiRequestSender.sendOnce(deleteRequest);
    }

    /**
     * Posts the query with the campaign ids and, for USER_ID only, the login id.
     * FetchHistoryCallback stores the returned histories in actionHistoryStore and completes the
     * caller. After sendOnce returns, the newest server timestamp in the local database is read
     * and passed through saveLastServerTimeStamp to deleteOutdatedActionHistories.
     */
    private void requestActionHistory(ActionHistoryIdType idType, List<String> campaignIds,
                                      String clientToken, Completion<Result<List<ActionHistory>>> completion) {
        // 1. build API
        Map<String, String> tokens = new HashMap<>();
        CommonInfo commonInfo = new CommonDataProvider(
                storage, context, deviceInfo).buildCommonModel();

        String loginId = null;

        // For other id types loginId stays null, so the query carries no user id.
        if (idType == ActionHistoryIdType.USER_ID) {
            loginId = SelveDexRm.getUserId();
            if (CommonUtils.isNullOrEmpty(loginId)) {
                loginId = null;
            }
        }

        // getActionHistoryApi
        ActionHistoryQueryRequest actionHistoryQueryRequest = new ActionHistoryQueryRequest(commonInfo,
                campaignIds, 0, 0,
                0L, 0L,
                false, loginId);
        if (clientToken != null) {
            tokens.put("Authorization", clientToken);
        }

        // getActionHistoryApi get
        final Request getRequest = ((ServiceContainer) component).
                createApiConnection().setHeaders(tokens).post(actionHistoryQueryRequest);

        RequestSender<ActionHistoryStore> getApiRequestSender = new RequestSender<>(
                new FetchHistoryCallback(this, completion),
                actionHistoryStore
        );
        getApiRequestSender.sendOnce(getRequest);

        // Get last server timestamp
        Result<Long> lastTimeStampResult;
        // A failing timestamp query is only logged; it does not touch the caller, whose completion
        // comes from FetchHistoryCallback.
        try {
            lastTimeStampResult = Success.of(actionHistoryStore.database.queryLastServerTimeStamp());
        } catch (Exception e) {
            lastTimeStampResult = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        lastTimeStampResult
                .onSuccess(this::saveLastServerTimeStamp)
                .onFailure((error) -> AbxLog.d("getLastServerTimeStamp failed!", true));
    }

    /**
     * Local-only lookup; database exceptions become SQLITE_QUERY_ERROR, so the completion gets a
     * Result either way.
     */
    private void queryActionHistory(Completion<Result<List<ActionHistory>>> completion, List<String> campaignIds) {
        Result<List<ActionHistory>> result;
        try {
            result = Success.of(actionHistoryStore.database.queryActionHistoriesByType(campaignIds));
        } catch (Exception e) {
            result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        completion.handle(result);
    }

    /**
     * Same pattern as queryActionHistory, with the index bounds passed through to the database
     * query.
     */
    private void queryActionHistoryRange(Completion<Result<List<ActionHistory>>> completion,
                                         int startIndex, int endIndex, List<String> campaignIds) {
        Result<List<ActionHistory>> result;
        try {
            result = Success.of(actionHistoryStore.database.queryActionHistories(startIndex, endIndex, campaignIds));
        } catch (Exception e) {
            result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        completion.handle(result);
    }

    /**
     * Hands the newest server timestamp to deleteOutdatedActionHistories; a failure there is
     * caught and not passed further.
     */
    private void saveLastServerTimeStamp(Long data) {
        AbxLog.d("getLastServerTimeStamp : " + data, true);
        long lastServerTimeStamp = data;
        Result<Empty> result;
        try {
            result = actionHistoryStore.deleteOutdatedActionHistories(lastServerTimeStamp);
        } catch (Exception e) {
            result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
    }
}
