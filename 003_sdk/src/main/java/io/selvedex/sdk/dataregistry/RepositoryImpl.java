/*
 * Implements DomainService as the SDK's data layer. It turns domain calls into event-queue work,
 * HTTP requests through ApiConnectionManager, SQLite work on the in-app message and action history
 * stores, and preference writes. Events become EventLog models through the session manager and
 * then go onto the event queue, while config, in-app campaign, erasure and user requests go over
 * HTTP. Two single-thread executors serialize in-app message work and action history work, and
 * each method that submits to them first returns early, or reports an error, once its executor is
 * null or shut down. clearLocalData tears down both stores, executors, preferences and the Wi-Fi
 * callback, and finishRestart can rebuild the tables and executors.
 */
package io.selvedex.sdk.dataregistry;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentLocator;
import io.selvedex.sdk.component.EventQueue;
import io.selvedex.sdk.component.SafeGetter;
import io.selvedex.sdk.component.SocketPingManager;
import io.selvedex.sdk.data.SdkConfig;
import io.selvedex.sdk.actionhistory.ActionHistoryStore;
import io.selvedex.sdk.data.device.SdkComponent;
import io.selvedex.sdk.data.erasure.ActionHistoryDeleteRequestFactory;
import io.selvedex.sdk.data.erasure.ActionHistoryQueryFactory;
import io.selvedex.sdk.erasure.ErasureRequestContext;
import io.selvedex.sdk.erasure.ErasureRequestFactory;
import io.selvedex.sdk.data.erasure.EventModelFactory;
import io.selvedex.sdk.data.erasure.InAppDeviceInfoFactory;
import io.selvedex.sdk.data.erasure.UserRequestFactory;
import io.selvedex.sdk.data.inappmessage.InAppMessageCampaign;
import io.selvedex.sdk.data.inappmessage.InAppMessageDialog;
import io.selvedex.sdk.data.inappmessage.InAppMessageFactory;
import io.selvedex.sdk.data.inappmessage.InAppMessageFactoryContainer;
import io.selvedex.sdk.data.inappmessage.InAppMessageStore;
import io.selvedex.sdk.network.ApiConnectionManager;
import io.selvedex.sdk.network.HttpRequest;
import io.selvedex.sdk.data.preference.ConfigKeys;
import io.selvedex.sdk.data.preference.DataUnit;
import io.selvedex.sdk.data.state.SdkStatus;
import io.selvedex.sdk.domain.DomainService;
import io.selvedex.sdk.domain.EndPoints;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionContent;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.ActionHistoryQuery;
import io.selvedex.sdk.domain.model.ActionHistoryRequest;
import io.selvedex.sdk.domain.model.DrState;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.EvaluationInput;
import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.EventLog;
import io.selvedex.sdk.domain.model.RequestModel;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.domain.model.UserPropertyProvider;
import io.selvedex.sdk.domain.model.UserRequest;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.SdkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collaborators come from the ComponentLocator or are built in the constructor. The in-app dialog,
 * current activity, ping manager and connectivity fields are filled later by the lifecycle
 * methods.
 */
public final class RepositoryImpl implements DomainService {

    private ComponentLocator sdkComponents;
    /**
     * Shared preference holder, read and written by nearly every method here; clearLocalData
     * replaces its cache and pending units and clears its store.
     */
    SelvedexPrefsHolder preferences;
    private ActionHistoryStore actionHistoryStore;
    /**
     * Single-thread executor that runs all action history database and network work in submission
     * order. clearLocalData shuts it down with shutdownNow, and finishRestart may create a new
     * one.
     */
    private ExecutorService actionHistoryExecutor;
    InAppMessageStore inAppMessageStore;
    /**
     * Single-thread executor for in-app message work and for every change to currentActivity. It
     * is shut down by onForeground and clearLocalData and recreated only by finishRestart.
     */
    ExecutorService inAppExecutor;
    private InAppMessageFactoryContainer inAppFactories;
    private SdkComponent deviceInfo;
    /**
     * Dialog handed back by an in-app message factory in setUserId; registerDevice dismisses it
     * and drops the reference.
     */
    private InAppMessageDialog inAppDialog;
    /**
     * Written only by tasks on inAppExecutor (onActivityResumed, onActivityPaused) and set to null
     * directly by clearLocalData, so setUserId tasks see activity changes in the order they were
     * submitted.
     */
    private Activity currentActivity;
    private Context context;
    /**
     * Created by startSession on API 21 and above; the Wi-Fi callback connects it when Wi-Fi
     * becomes available and stops it when Wi-Fi is lost.
     */
    SocketPingManager repeatScheduler;
    private ConnectivityManager connectivityManager = null;
    /**
     * Kept so clearLocalData can unregister the callback that startSession registered; null means
     * no callback is registered.
     */
    private ConnectivityManager.NetworkCallback networkCallback = null;

    /**
     * Builds both stores, the factory container and both executors from the locator. If the
     * locator throws ComponentException, the assignments after the failing call are skipped and
     * those fields stay null; the executor null checks in later methods handle that case for the
     * executors.
     */
    public RepositoryImpl(ComponentLocator sdkComponents) {
        this.sdkComponents = sdkComponents;
        try {
            this.preferences = sdkComponents.getPreferenceStore();
            this.context = sdkComponents.getContext();
            this.inAppMessageStore = new InAppMessageStore(this.context, this.preferences);
            this.inAppExecutor = Executors.newSingleThreadExecutor();
            this.inAppFactories = new InAppMessageFactoryContainer(this.inAppMessageStore);
            this.deviceInfo = sdkComponents.getSessionDispatcher();
            this.actionHistoryStore = new ActionHistoryStore(this.context, this.preferences);
            this.actionHistoryExecutor = Executors.newSingleThreadExecutor();
        } catch (ComponentLocator.ComponentException ignored) {
        }
    }

    /**
     * The AtomicReference carries the model out of the SafeGetter lambda. When the session manager
     * cannot be obtained, the lambda never runs and the method returns null, which both callers
     * check.
     */
    private EventLog createEventModel(Event event) {
        AtomicReference<EventLog> model = new AtomicReference<>();
        SafeGetter.of(this.sdkComponents::getSessionManager).execute(sessionManager -> {
            EventModelFactory factory = new EventModelFactory(sessionManager, this.preferences);
            factory.event = event;
            model.getAndSet(factory.create());
        });
        return model.get();
    }

    /**
     * Delegates to the session manager's evaluate and returns false when the session manager
     * cannot be obtained.
     */
    @Override
    public final Boolean evaluate(EvaluationInput evaluation) {
        AtomicBoolean result = new AtomicBoolean(false);
        SafeGetter.of(this.sdkComponents::getSessionManager).execute(sessionManager ->
                result.getAndSet(sessionManager.evaluate(evaluation))
        );
        return result.get();
    }

    @Override
    public final void initialize() {
        // Applies whatever config is already stored in preferences. flushQueue saves a fresh copy
        // and applies it again once the server answers.
        SdkConfig.Holder.getInstance().applyConfig(this.preferences);
    }

    /**
     * Queues one event per item in items, and every event gets the same event id, previous id,
     * order numbers and timestamp. Only the abx:page value added to each item differs. Afterwards
     * this call's event id is saved as the previous id for the next call.
     */
    @Override
    public final void trackEvent(String eventName, List<JSONObject> items) {

        // Blocked events in group abx, and events the sampler drops under the key "abx:" plus the
        // name, are discarded before any id or order number is read. A missing sampler counts as
        // not dropping.
        if (SdkConfig.Holder.getInstance().isBlockedEvent(eventName, "abx")) {
            return;
        }

        Boolean isSkipEvent = SafeGetter.of(this.sdkComponents::getEventSampler).map(sampler ->
                sampler.shouldDrop("abx:" + eventName)
        ).orElse(false);

        if (isSkipEvent) {
            return;
        }

        // One millisecond timestamp feeds both the generated event id and the UTC datetime, so all
        // pages of this call share them.
        long time = System.currentTimeMillis();

        String eventId = CommonUtils.randomUUIDWithCurrentTime(time);
        String datetimeUTC = CommonUtils.getCurrentUTCInDBFormat(time);
        String prevEventId = this.preferences.getString(ConfigKeys.STRING_PREV_ID, null);

        // The order numbers are read once and are not incremented in the loop, so every page
        // carries the same session and event order numbers.
        long sessionOrderNo = this.preferences.getLongValue(ConfigKeys.LONG_SESSION_ORDER_NO);
        long eventOrderNo = this.preferences.getLongValue(ConfigKeys.LONG_EVENT_ORDER_NO);

        // Pages count from 1 in list order, so three items get abx:page values derived from 1, 2
        // and 3. The number goes through parseValueWithDataType with FixType.PREFIX, and its
        // string result is written into the caller's JSONObject. A JSONException is logged and the
        // item is still turned into an event.
        int page = 1;
        for (JSONObject data : items) {
            try {
                JSONObject page_ = new JSONObject();
                page_.put("abx:page", page);
                data.put("abx:page", CommonUtils.parseValueWithDataType(page_, CommonUtils.FixType.PREFIX).getString("abx:page"));
            } catch (JSONException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }

            Event event = new Event(
                    eventId,
                    prevEventId,
                    "abx",
                    eventName,
                    CommonUtils.getMapFromJSONObject(data),
                    sessionOrderNo,
                    eventOrderNo,
                    datetimeUTC);

            EventLog eventModel = this.createEventModel(event);

            // A null model ends the whole call. Later items are not queued, the page counter
            // stops, and STRING_PREV_ID is not updated.
            if (eventModel == null) {
                AbxLog.e("repositoryImpl::logEvent error!! eventModel is null", true);
                return;
            }

            SafeGetter.of(this.sdkComponents::getEventQueue).execute(queue -> queue.enqueue(eventModel));
            page++;
        }

        // Runs even when items is empty. No event is queued in that case, but the freshly
        // generated id still becomes the stored previous id.
        this.preferences.save(
                new DataUnit(ConfigKeys.STRING_PREV_ID, eventId, 5, getClass().getName(), true));
    }

    /**
     * Handles a fully built Event the same way trackEvent handles one page: block list by the
     * event's own group, sampler check, model creation and queueing. It then stores the event's id
     * as the previous id.
     */
    @Override
    public final void handlePush(Event event) {
        if (SdkConfig.Holder.getInstance().isBlockedEvent(event.eventName, event.group)) {
            return;
        }

        Boolean isSkipEvent = SafeGetter.of(this.sdkComponents::getEventSampler).map(sampler ->
                sampler.shouldDropEvent(event)
        ).orElse(false);

        if (isSkipEvent) {
            return;
        }

        EventLog eventModel = this.createEventModel(event);

        if (eventModel == null) {
            AbxLog.e("repositoryImpl::logEvent error!! eventModel is null", true);
            return;
        }

        SafeGetter.of(this.sdkComponents::getEventQueue).execute(queue -> queue.enqueue(eventModel));

        this.preferences.save(
                new DataUnit(ConfigKeys.STRING_PREV_ID, event.eventId, 5, getClass().getName(), true));

        // Forces an upload only when the event is end_session, the device reports no network, and
        // the offline forced-upload flag is not set. Every other event relies on the queue's
        // normal upload.
        SafeGetter.of(this.sdkComponents::getContext).execute(appContext -> {
            if (!SdkUtils.isNetworkConnected(appContext)
                    && !SdkStatus.getInstance().isOfflineForcedUpload.get()
                    && event.eventName.equals("end_session")) {
                this.sync();
            }
        });
    }

    @Override
    public final void endSession() {
        // Asks the event queue to flush; nothing happens if the queue cannot be obtained.
        SafeGetter.of(this.sdkComponents::getEventQueue).execute(EventQueue::flush);
    }

    @Override
    public final void reset() {
        // Starts the event queue's timer-based upload; nothing happens if the queue cannot be
        // obtained.
        SafeGetter.of(this.sdkComponents::getEventQueue).execute(EventQueue::uploadOnTimer);
    }

    @Override
    public final void sync() {
        // Forces an immediate upload from the event queue. handlePush also calls this for an
        // offline end_session event.
        SafeGetter.of(this.sdkComponents::getEventQueue).execute(EventQueue::forceUpload);
    }

    /**
     * Fetches the remote app config. It stops when handleGdprForgetMe returns true or the all-stop
     * flag is set. Otherwise it sends a GET to EndPoints.configUrl formatted with the stored app
     * key; on success the body is saved and applied at once, and a failure is only logged.
     */
    @Override
    public final void flushQueue() {

        boolean targeted = SdkUtils.handleGdprForgetMe(this.preferences, () -> {});
        if (targeted)
            return;
        if (SdkUtils.isS3SelvedexAllStopped(this.preferences)) {
            AbxLog.d("SELVEDEX ALL STOP :: don't synchronize with server", false);
            return;
        }

        AbxLog.d("Trying to get application settings..", false);
        AbxLog.d("requestAppConfig API called!", true);

        // Any exception while building or sending the request is logged and swallowed, leaving the
        // previously stored config in effect.
        try {
            ApiConnectionManager connection = new ApiConnectionManager(new ApiConnectionManager.ResponseListener() {
                @Override
                public void onSuccess(String str, int httpCode) {
                    AbxLog.d("App-Config : connectSuccess ! : " + str, true);
                    SdkConfig.Holder.getInstance().saveConfig(str, RepositoryImpl.this.preferences);
                    SdkConfig.Holder.getInstance().applyConfig(RepositoryImpl.this.preferences);
                }

                @Override
                public void onFailure(int httpCode) {

                    AbxLog.w("AppSyncConfig Failed : Can not get S3 config.json file....  responseCode : " + httpCode, true);
                }
            });

            String mAppKey = RepositoryImpl.this.preferences.getString(ConfigKeys.STRING_APPKEY, null);
            String configUrl = String.format(EndPoints.configUrl, mAppKey);
            HttpRequest httpRequest = new HttpRequest(this.preferences, this.context);
            httpRequest.url = configUrl;
            httpRequest.method = HttpRequest.HttpMethod.GET;
            connection.send(httpRequest);

        } catch (Exception e) {
            AbxLog.e("API Error: " + e.getMessage(), false);
        }
    }

    /**
     * Sends the erasure request built by ErasureRequestFactory. Both outcomes set
     * LONG_GDPR_FORGETME to 1. LONG_GDPR_FORGETME_SERVER_SYNC records whether the server accepted
     * the request: 1 on success, 0 on failure.
     */
    @Override
    public final void shutdown() {
        try {
            ApiConnectionManager apiConnectionManager = new ApiConnectionManager(new ApiConnectionManager.ResponseListener() {
                @Override
                public void onSuccess(String str, int httpCode) {
                    AbxLog.d("GDPR connect success!!", true);

                    RepositoryImpl.this.preferences.save(new DataUnit(ConfigKeys.LONG_GDPR_FORGETME, 1L, 5, getClass().getName(), true));
                    RepositoryImpl.this.preferences.save(new DataUnit(ConfigKeys.LONG_GDPR_FORGETME_SERVER_SYNC, 1L, 5, getClass().getName(), true));
                }

                @Override
                public void onFailure(int httpCode) {
                    AbxLog.d("GDPR connect failed!! responseCode : " + httpCode, true);
                    RepositoryImpl.this.preferences.save(new DataUnit(ConfigKeys.LONG_GDPR_FORGETME, 1L, 5, getClass().getName(), true));
                    RepositoryImpl.this.preferences.save(new DataUnit(ConfigKeys.LONG_GDPR_FORGETME_SERVER_SYNC, 0L, 5, getClass().getName(), true));
                }
            });

            ErasureRequestFactory factory = new ErasureRequestFactory(this.preferences);
            RequestModel gdprModel = factory.createErasureRequest();
            AbxLog.d("GDPRModel : ".concat(gdprModel.getJson().toString(4)), true);
            apiConnectionManager.send(new HttpRequest(this.preferences, this.context).post(gdprModel));
        } catch (Exception e) {
            AbxLog.e("API Error: " + e.getMessage(), false);
            AbxLog.e("GDPR Request Error: " + e.getMessage(), true);
        }
        // The commit runs after send returns, and also when building or sending the request threw,
        // so whatever was saved by then is persisted.
        this.preferences.commit();
    }

    /**
     * On API 21 and above, creates a new SocketPingManager and registers a network callback for
     * Wi-Fi transport only. Below API 21 nothing is set up, and repeatScheduler and
     * networkCallback keep their previous values.
     */
    @Override
    public final void startSession() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.repeatScheduler = new SocketPingManager(this.preferences);
            this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            networkCallback = null;

            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest networkRequest = builder.build();

            // onAvailable connects the ping manager and onLost stops it, so pinging follows Wi-Fi
            // availability. Other transports do not trigger this callback because of the request
            // built above.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    RepositoryImpl.this.repeatScheduler.connect();

                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    AbxLog.d("SKB:: Wifi is disconnected! Cancel repeat.", true);
                    RepositoryImpl.this.repeatScheduler.stop();
                }
            };
            // The callback is also kept in networkCallback so clearLocalData can unregister it.
            this.connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
        }
    }

    /**
     * On the in-app executor, sets CurrentFrequencyCapPerSession to 0 in every CurrentFrequency
     * row. The update has no where clause, so all campaigns start a fresh per-session count.
     */
    @Override
    public final void refreshConfig() {
        if (this.inAppExecutor == null || this.inAppExecutor.isShutdown()) {
            return;
        }
        this.inAppExecutor.submit(() -> {

            SQLiteDatabase db = this.inAppMessageStore.dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("CurrentFrequencyCapPerSession", 0);

            int result = db.update("CurrentFrequency", values, null, null);

            if (result == -1) {
                AbxLog.d("resetFrequencyCapPerSessionQuery: resetFrequencyCapPerSession Fail!", true);
            } else {
                AbxLog.d("resetFrequencyCapPerSessionQuery: resetFrequencyCapPerSession SUCCESS", true);
            }
        });
    }

    /**
     * Uses eventName as the trigger to look up an in-app campaign for the current activity's
     * orientation, then shows it through the factory that matches the campaign type.
     */
    @Override
    public final void setUserId(String eventName) {
        // In-app messaging runs only when the stored active flag is exactly 1; a missing value
        // reads as -1 and disables it.
        if (this.preferences.getLong(ConfigKeys.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, (long) -1) != 1) {
            return;
        }

        if (this.inAppExecutor == null || this.inAppExecutor.isShutdown()) {
            return;
        }

        // Checked first on the caller's thread to avoid queueing work that cannot show anything.
        if (this.currentActivity == null || this.currentActivity.isFinishing()) {
            AbxLog.d("InAppMessage:: Can't use current activity!", true);
            return;
        }

        this.inAppExecutor.submit(() -> {
            // Checked again on the executor because an onActivityPaused task queued earlier may
            // have cleared the activity before this task runs.
            if (this.currentActivity == null || this.currentActivity.isFinishing()) {
                AbxLog.d("InAppMessage:: Can't use current activity!", true);
                return;
            }
            // Only one in-app message is shown at a time, tracked by the shared SdkStatus flag.
            if (SdkStatus.getInstance().isInAppMessageShowing.get()) {
                AbxLog.d("InAppMessage already shown", true);
                return;
            }
            try {
                // The activity's current orientation decides whether a portrait or landscape
                // campaign is fetched for the event.
                boolean isPortrait = this.currentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                InAppMessageCampaign data = this.inAppMessageStore.getCampaign(eventName, isPortrait);
                if (data != null) {
                    InAppMessageFactoryContainer factoryHolder = this.inAppFactories;
                    InAppMessageFactory factory;
                    // The campaign type string selects the factory: "modal", "full_screen" or
                    // "sticky_banner".
                    switch (data.type) {
                        case "modal":
                            factory = factoryHolder.modalFactory;
                            break;
                        case "full_screen":
                            factory = factoryHolder.fullScreenFactory;
                            break;
                        case "sticky_banner":
                            factory = factoryHolder.stickyBannerFactory;
                            break;
                        default:
                            AbxLog.w("Invalid in app message type. Cannot get factory.", true);
                            factory = null;
                            break;
                    }
                    // An unknown type leaves no factory; the resulting exception is logged below.
                    factory.createInAppMessage(this.currentActivity, data, dialog -> {
                        // Keeps the created dialog so registerDevice can dismiss it later.
                        this.inAppDialog = dialog;
                    });
                }
            } catch (NullPointerException exception) {
                AbxLog.e("triggerInAppMessage: nullpointerException" + Arrays.toString(exception.getStackTrace()), true);
            }

        });
    }

    /**
     * Dismisses the in-app dialog if it is still showing, then drops the reference. Calling it
     * again does nothing.
     */
    @Override
    public final void registerDevice() {
        if (this.inAppDialog != null) {
            if (this.inAppDialog.isShowing()) {
                this.inAppDialog.dismiss();
            }
            this.inAppDialog = null;
        }
    }

    /**
     * Shuts down the in-app executor and closes the in-app database. Tasks already queued may
     * still run, but every later in-app call returns at its shutdown guard until finishRestart
     * creates a new executor.
     */
    @Override
    public final void onForeground() {
        if (this.inAppExecutor != null) {
            this.inAppExecutor.shutdown();
        }
        this.inAppMessageStore.dbHelper.getWritableDatabase().close();
    }

    /**
     * The assignment runs as a task on the in-app executor, so it is ordered with setUserId and
     * onActivityPaused tasks instead of racing them.
     */
    @Override
    public final void onActivityResumed(Activity activity) {

        if (this.inAppExecutor == null || this.inAppExecutor.isShutdown()) {
            return;
        }
        this.inAppExecutor.submit(() ->
                this.currentActivity = activity
        );
    }

    /**
     * Clears currentActivity only if it is still the paused activity. If activity B resumes before
     * activity A's pause task runs, B stays current.
     */
    @Override
    public final void onActivityPaused(Activity activity) {

        if (this.inAppExecutor == null || this.inAppExecutor.isShutdown()) {
            return;
        }
        this.inAppExecutor.submit(() -> {
            if (this.currentActivity == activity) {
                this.currentActivity = null;
            }
        });
    }

    /**
     * Requests in-app campaigns from the server when the active flag is 1. The request carries
     * device info and the stored checksum, and a successful response is stored through
     * InAppMessageStore.insertApiResponse.
     */
    @Override
    public final void requestIamCampaigns() {
        if (this.preferences.getLong(ConfigKeys.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, (long) -1) != 1) {
            return;
        }
        AbxLog.d("inAppMessageApiConnection start ::: ", true);
        try {
            ApiConnectionManager inAppMessageConnection = new ApiConnectionManager(new ApiConnectionManager.ResponseListener() {
                @Override
                public void onSuccess(String str, int responseCode) {
                    AbxLog.d("Terminated inAppMessageApiConnection", true);
                    AbxLog.d("inAppMessageApiConnection connectSuccess !! response: " + str, true);

                    // The response may arrive after onForeground or clearLocalData, so the
                    // executor is checked again before queueing the insert.
                    if (RepositoryImpl.this.inAppExecutor == null || RepositoryImpl.this.inAppExecutor.isShutdown()) {
                        return;
                    }
                    RepositoryImpl.this.inAppExecutor.submit(() -> {
                        try {
                            RepositoryImpl.this.inAppMessageStore.insertApiResponse(str);
                        } catch (JSONException e) {
                            AbxLog.d("inserApiResponse2Table jsonerror : " + e, true);
                        }
                    });

                }

                @Override
                public void onFailure(int responseCode) {
                    AbxLog.d("Terminated inAppMessageApiConnection", true);
                    AbxLog.d("inAppMessageApiConnection connectFail !! ", true);
                }
            });

            ErasureRequestContext ctx = new ErasureRequestContext(this.preferences, this.context, this.deviceInfo);
            InAppDeviceInfoFactory inAppDeviceInfo = new InAppDeviceInfoFactory(ctx.storage, ctx.context, ctx.config);

            // An empty checksum is sent when none has been stored yet.
            String checksum = ctx.storage.getString(ConfigKeys.STRING_IN_APP_MESSAGE_CHECKSUM, "");
            UserPropertyProvider inAppRequest = new UserPropertyProvider(inAppDeviceInfo.create(), checksum);

            AbxLog.d("inAppMessageRequest: " + inAppRequest.getJson().toString(4), true);
            AbxLog.d("inAppMessageRequest: " + EndPoints.iamCampaignsUrl, true);

            HttpRequest httpRequest = new HttpRequest(this.preferences, this.context).post(inAppRequest);

            if (this.inAppExecutor == null || this.inAppExecutor.isShutdown()) {
                AbxLog.d("inAppMessageExecutorService is null or shutdowned", true);
                return;
            }
            // The send itself runs on the in-app executor, so the request and the insert of its
            // response are serialized with the other in-app database work.
            this.inAppExecutor.submit(() -> inAppMessageConnection.send(httpRequest));

        } catch (JSONException e) {
            AbxLog.e("inAppMessageApiConnection Request Error: " + e.getMessage(), true);
        }
    }

    /**
     * Sends a DELETE user request. clearLocalData runs on both outcomes, with true only when the
     * server accepted the request, and the result is Success or an Error. An exception while
     * building or sending returns Error.of(e), and clearLocalData is not called in that case.
     */
    @Override
    public final Result<Empty> deleteDevice(String userID) {
        try {
            UserRequest userRequest = new UserRequestFactory(this.sdkComponents, userID, UserRequest.UserRequestAction.DELETE).create();

            AbxLog.d(userRequest.getJson().toString(4), true);
            AbxLog.d(userRequest.getUrl(), true);

            HttpRequest httpRequest = new HttpRequest(this.preferences, this.context).post(userRequest);
            boolean isSucceeded = new ApiConnectionManager().sendSync(httpRequest).onSuccess(response -> {
                AbxLog.d("Delete User Data API connect success!!", true);
                this.clearLocalData(true);
            }).onFailure(error -> {
                AbxLog.w("Delete User Data API connect failed!!", true);
                this.clearLocalData(false);
            }).isSucceeded();

            if (isSucceeded) {
                return Success.empty();
            } else {
                return Error.of("Delete API Request Error");
            }
        } catch (Exception e) {
            AbxLog.e("Delete API Request Error: " + e.getMessage(), true);
            return Error.of(e);
        }
    }

    /**
     * Wipes local SDK data and marks the SDK as stopped. isSync tells whether the server accepted
     * the delete, and it is stored as BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC.
     */
    private void clearLocalData(boolean isSync) {
        // When the state is already DELETE_NOT_SYNCED and this attempt also failed, nothing is
        // wiped again; only a log line is written.
        if (SdkUtils.getDrState(this.preferences) == DrState.DELETE_NOT_SYNCED && !isSync) {
            AbxLog.e("Delete API failed again!", true);
            return;
        }
        // The app key and secret key are read before the preference store is cleared and written
        // back at the end, so they are the only keys kept besides the two stopped flags.
        String appKey = this.preferences.getString(ConfigKeys.STRING_APPKEY, null);
        String secretKey = this.preferences.getString(ConfigKeys.STRING_SECRETKEY, null);

        InAppMessageStore inAppMessageStore = this.inAppMessageStore;
        // The store's own executor is stopped before its tables are read and dropped.
        inAppMessageStore.executor.shutdownNow();

        // Collect the stored image paths first; if the tables are already gone, nothing is dropped.
        Queue<String> imagePaths = null;
        try {
            Cursor cursor = inAppMessageStore.dbHelper.getReadableDatabase()
                    .query("Image", new String[]{"ImagePathString"}, null, null, null, null, null);
            Queue<String> paths = new ConcurrentLinkedQueue<>();
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(cursor.getColumnIndex("ImagePathString")));
            }
            cursor.close();
            imagePaths = paths;
        } catch (Exception e) {
            AbxLog.d("InAppMessage DB is already deleted", true);
        }
        if (imagePaths != null) {
            // Image files are deleted before the Image table that lists their paths is dropped.
            while (!imagePaths.isEmpty()) {
                String imagePath = imagePaths.poll();
                InAppMessageStore.deleteImageFile(inAppMessageStore.context, imagePath);
            }
            SQLiteDatabase db = inAppMessageStore.dbHelper.getWritableDatabase();
            // These table names must stay in step with the CREATE TABLE statements in
            // finishRestart, or a restart would not rebuild what was dropped.
            db.execSQL("DROP TABLE IF EXISTS InAppMessage");
            db.execSQL("DROP TABLE IF EXISTS Triggers");
            db.execSQL("DROP TABLE IF EXISTS AvailableTime");
            db.execSQL("DROP TABLE IF EXISTS CurrentFrequency");
            db.execSQL("DROP TABLE IF EXISTS Image");
            AbxLog.d("InAppMessage Database is deleted", true);
        }

        // Stops the in-app executor without letting queued tasks run and forgets the activity, so
        // no in-app message can be shown after the wipe.
        if (this.inAppExecutor != null) {
            this.inAppExecutor.shutdownNow();
        }
        this.currentActivity = null;

        ActionHistoryStore actionHistoryStore = this.actionHistoryStore;
        try {
            // A failure to drop ActionHistory is logged and the wipe continues.
            actionHistoryStore.database.getWritableDatabase().execSQL("DROP TABLE IF EXISTS ActionHistory");
            AbxLog.d("ActionHistory Database is deleted", true);
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        if (this.actionHistoryExecutor != null) {
            this.actionHistoryExecutor.shutdownNow();
        }

        // Replaces the in-memory cache and pending units and clears the backing store, removing
        // every stored preference, including the app key and secret key read above.
        SelvedexPrefsHolder preferences = this.preferences;
        preferences.cache = new ConcurrentHashMap<>();
        preferences.pendingUnits = new HashMap<>();
        preferences.store.clear();

        // Unregisters the Wi-Fi callback that startSession registered and clears the field, so a
        // second call does not unregister it twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (this.networkCallback != null) {
                this.connectivityManager.unregisterNetworkCallback(networkCallback);
                this.networkCallback = null;
            }
        }

        this.preferences.save(new DataUnit(ConfigKeys.BOOLEAN_IS_SDK_STOPPED, true, 5, getClass().getName(), true));
        this.preferences.save(new DataUnit(ConfigKeys.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, isSync, 5, getClass().getName(), true));

        this.preferences.save(new DataUnit(ConfigKeys.STRING_APPKEY, appKey, 5, getClass().getName(), true));
        this.preferences.save(new DataUnit(ConfigKeys.STRING_SECRETKEY, secretKey, 5, getClass().getName(), true));

        this.preferences.commit();
    }

    /**
     * Sends a restart or initialize user request, picked by getDrState: RESTART when the state is
     * STOPPED, otherwise INITIALIZE. createRetry is used when the state is
     * INIT_RESTART_NOT_SYNCED. finishRestart runs on both outcomes, and the method returns Success
     * or Error.
     */
    @Override
    public final Result<Empty> deleteUser(String userID) {
        try {
            UserRequest userRequest;
            if (SdkUtils.getDrState(this.preferences) == DrState.STOPPED) {
                userRequest = new UserRequestFactory(this.sdkComponents, userID, UserRequest.UserRequestAction.RESTART).create();
            } else {
                UserRequestFactory factory = new UserRequestFactory(this.sdkComponents, userID, UserRequest.UserRequestAction.INITIALIZE);
                if (SdkUtils.getDrState(this.preferences) == DrState.INIT_RESTART_NOT_SYNCED) {
                    userRequest = factory.createRetry();
                } else {
                    userRequest = factory.create();
                }
            }

            AbxLog.d(userRequest.getJson().toString(4), true);
            AbxLog.d(userRequest.getUrl(), true);

            HttpRequest httpRequest = new HttpRequest(this.preferences, this.context).post(userRequest);
            // finishRestart receives true only on a successful response. An exception before this
            // point returns Error.of(e) without calling finishRestart.
            boolean isSucceeded = new ApiConnectionManager().sendSync(httpRequest).onSuccess(response -> {
                AbxLog.d("Restart SDK API connect success!!", true);
                this.finishRestart(true);
            }).onFailure(error -> {
                AbxLog.w("Restart SDK API connect failed!!", true);
                this.finishRestart(false);
            }).isSucceeded();

            if (isSucceeded) {
                return Success.empty();
            } else {
                return Error.of("Restart API Request Error");
            }

        } catch (Exception e) {
            AbxLog.e("Restart API Request Error: " + e.getMessage(), true);
            return Error.of(e);
        }
    }

    /**
     * Finishes a restart attempt. A success clears the stored restart datetime and, unless
     * getDrState reports STOPPED, rebuilds the tables and executors. Both outcomes then mark the
     * SDK as not stopped.
     */
    private void finishRestart(boolean isSync) {
        // A second failure while the state is already INIT_RESTART_NOT_SYNCED changes nothing and
        // only logs.
        if (SdkUtils.getDrState(this.preferences) == DrState.INIT_RESTART_NOT_SYNCED && !isSync) {
            AbxLog.e("Initialize restart failed again!", true);
            return;
        }

        if (isSync) {
            this.preferences.save(new DataUnit(ConfigKeys.STRING_INIT_RESTART_EVENT_DATETIME, null, 5, getClass().getName(), true));
            if (SdkUtils.getDrState(this.preferences) != DrState.STOPPED) {

                InAppMessageStore inAppMessageStore = this.inAppMessageStore;
                // The store gets a fresh executor, replacing the one clearLocalData shut down,
                // before its tables are recreated.
                inAppMessageStore.executor = Executors.newSingleThreadExecutor();
                SQLiteDatabase db = inAppMessageStore.dbHelper.getWritableDatabase();
                // IF NOT EXISTS makes this a no-op for tables that were never dropped. The five
                // names match the tables clearLocalData drops.
                db.execSQL("CREATE TABLE IF NOT EXISTS InAppMessage (CampaignId TEXT UNIQUE,PortraitAvailable INT,LandscapeAvailable INT,ExternalAttr TEXT,TimezoneOffset INT,TimezoneType TEXT,Type TEXT,Layout TEXT,html TEXT,BgStyleBgColor TEXT,BgStyleOverlayColor TEXT,ContentsText TEXT,ContentsButtons TEXT,DefaultCloseButtonColor TEXT,DefaultCloseButtonBgColor TEXT,StickyBannerOption TEXT,FrequencyCapPerSession INT,FrequencyCapPerUser INT,FrequencyCapForPeriodInMinutes INT,FrequencyCapForPeriodPerPeriod INT,StartDateTime INT,EndDateTime INT,LastUpdatedTime INT,UnavailableDay TEXT,UnavailableTime INT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS Triggers (CampaignId TEXT,Type TEXT,EventName TEXT, Priority INT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS AvailableTime (CampaignId TEXT,Day TEXT,StartMin INT,EndMin INT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS CurrentFrequency (CampaignId TEXT UNIQUE,CurrentFrequencyCapPerSession INT,CurrentFrequencyCapPerUser INT, FrequencyLastGroupStartTime INT, FrequencyLastGroupCount INT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS Image (CampaignId TEXT,Orientation TEXT,Url TEXT,ImagePathString TEXT,ClickAction TEXT,IsFirstShow INT)");

                AbxLog.d("InAppMessage Database is created", true);

                // New in-app and action history executors make the shutdown guards in the public
                // methods pass again.
                this.inAppExecutor = Executors.newSingleThreadExecutor();

                ActionHistoryStore actionHistoryStore = this.actionHistoryStore;
                try {
                    actionHistoryStore.database.getWritableDatabase()
                            .execSQL("CREATE TABLE IF NOT EXISTS ActionHistory (HistoryId TEXT UNIQUE, ActionType TEXT ,TimeStamp INT, StepId TEXT, CycleTime TEXT, Contents TEXT, CampaignRevisionNO INT, CampaignId TEXT, GroupCode TEXT, IsServerSynced INT DEFAULT 0, IsRead INT DEFAULT 0)");
                    AbxLog.d("ActionHistory Database is created", true);
                } catch (Exception e) {
                    AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                }

                this.actionHistoryExecutor = Executors.newSingleThreadExecutor();
            }
        }

        this.preferences.save(new DataUnit(ConfigKeys.BOOLEAN_IS_SDK_STOPPED, false, 5, getClass().getName(), true));
        // BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC is stored as the negation of isSync, the opposite of
        // clearLocalData: false after a successful restart and true after a failed one.
        this.preferences.save(new DataUnit(ConfigKeys.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, !isSync, 5, getClass().getName(), true));
        this.preferences.commit();
    }

    /**
     * On the action history executor, posts a query for the given id type and keys, stores the
     * returned histories locally, and hands them to completion. Completion also receives an error
     * if the executor is unavailable or the request fails.
     */
    @Override
    public final void fetchActionHistory(@Nullable String authToken, ActionHistoryIdType idType, List<String> keys, Completion<Result<List<ActionHistory>>> completion) {
        if (this.actionHistoryExecutor == null || this.actionHistoryExecutor.isShutdown()) {
            completion.handle(Error.of("actionHistoryExecutor is not available now!"));
            return;
        }

        this.actionHistoryExecutor.submit(() -> {
            Map<String, String> additionalHttpHeaderField = new HashMap<>();
            ActionHistoryQueryFactory factory = new ActionHistoryQueryFactory(this.preferences, this.context, this.deviceInfo, this.sdkComponents, idType, keys);

            ActionHistoryQuery actionHistoryQuery = factory.create();
            try {
                AbxLog.d(actionHistoryQuery.getJson().toString(4), true);
                AbxLog.d(EndPoints.actionHistoryListUrl, true);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }

            // An Authorization header is added only when authToken is non-null; otherwise the
            // header map stays empty.
            if (authToken != null) {
                additionalHttpHeaderField.put("Authorization", authToken);
            }

            HttpRequest request = new HttpRequest(this.preferences, this.context);
            // The cast succeeds because the map was created as a HashMap a few lines above.
            request.headers = (HashMap<String, String>) additionalHttpHeaderField;
            HttpRequest httpRequest = request.post(actionHistoryQuery);

            new ApiConnectionManager().sendSync(httpRequest).onSuccess(response -> {

                // A null response is reported as NULL_RESPONSE_ERROR, and nothing is stored.
                if (response == null) {
                    completion.handle(ActionHistoryError.NULL_RESPONSE_ERROR.getError());
                    return;
                }

                JSONArray histories = parseHistories(response.body);

                AbxLog.d(histories.toString(), true);
                this.actionHistoryStore.insertActionHistories(histories);
                List<ActionHistory> actionHistories = new ArrayList<>();
                // Every history from the server is built with isServerSynced set to true. An empty
                // or unparsable body yields an empty list and still reports Success.
                for (int i = 0; i < histories.length(); i++) {
                    boolean isServerSynced = true;
                    ActionHistory actionHistory = ActionHistory.fromJSONObject(histories.optJSONObject(i), isServerSynced);
                    actionHistories.add(actionHistory);
                }
                completion.handle(Success.of(actionHistories));
            }).onFailure(error -> completion.handle(ActionHistoryError.SYNC_SERVER_ERROR.getError()));

            // Runs after the request on both success and failure, deleting local histories older
            // than the last server timestamp the store reports.
            this.actionHistoryStore.getLastServerTimeStamp()
                    .onSuccess(timeStamp -> {
                        AbxLog.d("getLastServerTimeStamp : " + timeStamp, true);
                        this.actionHistoryStore.deleteOutdatedActionHistories(timeStamp);
                    }).onFailure(error -> AbxLog.d("getLastServerTimeStamp failed!", true));
        });
    }

    /**
     * Malformed JSON yields an empty array. A body without a "histories" array also yields an
     * empty array.
     */
    private static JSONArray parseHistories(String rawResponse) {
        try {
            JSONObject response = new JSONObject(rawResponse);
            JSONArray contents = response.optJSONArray("histories");
            if (contents == null) {
                return new JSONArray();
            }
            return contents;
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return new JSONArray();
        }
    }

    /**
     * On the action history executor, parses a push payload and stores it as a PUSH_ANDROID action
     * history entry. Any parse or insert failure is printed and nothing is stored.
     */
    @Override
    public final void clearCache(String push) {
        if (this.actionHistoryExecutor == null || this.actionHistoryExecutor.isShutdown()) {
            return;
        }
        this.actionHistoryExecutor.submit(() -> {
            ActionHistoryStore actionHistoryStore = this.actionHistoryStore;
            String pushBody = push;

            try {
                JSONObject data = new JSONObject(pushBody);
                // getJSONObject throws when custom_alert is missing, so such payloads store
                // nothing.
                JSONObject customAlert = data.getJSONObject("custom_alert");
                String currentLanguage = CommonUtils.getLanguage(actionHistoryStore.context);

                JSONObject content;
                // The content is picked by full language code, then by its first two characters,
                // then from "alert", else an empty object. With a language of en-US and only an en
                // key, the second branch picks en. A language shorter than two characters makes
                // substring throw, and the catch stores nothing.
                if (customAlert.has(currentLanguage)) {
                    content = customAlert.getJSONObject(currentLanguage);
                } else if (customAlert.has(currentLanguage.substring(0, 2))) {
                    content = customAlert.getJSONObject(currentLanguage.substring(0, 2));
                } else if (data.has("alert")) {
                    content = data.getJSONObject("alert");
                } else {
                    content = new JSONObject();
                }

                String title = content.optString("title");
                String body = content.optString("body");
                String imgUrl = content.optString("img");
                String largeIconUrl = content.optString("large_icon");
                String bigTextTitle = content.optString("big_text_title");
                String bigTextBody = content.optString("big_text_body");
                String summaryText = content.optString("summary_text");

                String campaignId = data.optString("abx:gf:campaign_id");
                String stepId = data.optString("abx:gf:step_id");
                String cycleTime = data.optString("abx:gf:cycle_time");
                long notificationId = data.optLong("notification_id");
                // A payload without notification_id gets 0 from optLong, giving the id
                // PUSH_ANDROID::0.
                String pushId = "PUSH_ANDROID::" + notificationId;
                int revNo = data.optInt("abx:gf:campaign_revision_no");
                JSONObject deepLinkJson = data.optJSONObject("deep_link_json");
                String deepLinkUrl = data.optString("deep_link_url");

                long timeStamp = System.currentTimeMillis();
                ActionContent actionContent = new ActionContent(notificationId, title, null, body, bigTextTitle, bigTextBody, summaryText, largeIconUrl, imgUrl, deepLinkJson, deepLinkUrl, false, null, new ArrayList<>());
                actionHistoryStore.database.insertActionHistory(pushId, "PUSH_ANDROID", actionContent.getJson().toString(), timeStamp, campaignId, revNo, stepId, cycleTime, "", false, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Reads one page of stored histories filtered by types on the action history executor and
     * passes the store's Result to completion unchanged.
     */
    @Override
    public final void fetchActionHistoryPage(int page, int size, List<String> types, Completion<Result<List<ActionHistory>>> completion) {
        if (this.actionHistoryExecutor == null || this.actionHistoryExecutor.isShutdown()) {
            completion.handle(Error.of("actionHistoryExecutor is not available now!"));
            return;
        }

        this.actionHistoryExecutor.submit(() -> {
            completion.handle(this.actionHistoryStore.getActionHistories(page, size, types));
        });
    }

    /**
     * Looks up stored histories with getActionHistoriesByType for the given keys on the action
     * history executor and passes its Result to completion unchanged.
     */
    @Override
    public final void fetchActionHistoryByKeys(List<String> keys, Completion<Result<List<ActionHistory>>> completion) {
        if (this.actionHistoryExecutor == null || this.actionHistoryExecutor.isShutdown()) {
            completion.handle(Error.of("actionHistoryExecutor is not available now!"));
            return;
        }

        this.actionHistoryExecutor.submit(() -> {
            completion.handle(this.actionHistoryStore.getActionHistoriesByType(keys));
        });
    }

    /**
     * Deletes one history locally, then sends a DELETE request for it. The local row is removed
     * first, so a remote failure reports DELETE_REMOTE_DB_FAIL_ERROR with the local row already
     * gone.
     */
    @Override
    public final void sendAction(@Nullable String authToken, String historyId, long timestamp, Completion<Result<Empty>> completion) {
        if (this.actionHistoryExecutor == null || this.actionHistoryExecutor.isShutdown()) {
            completion.handle(Error.of("actionHistoryExecutor is not available now!"));
            return;
        }
        this.actionHistoryExecutor.submit(() -> {
            // A failed local delete ends the task with SQLITE_QUERY_ERROR before any request is
            // built.
            Result<Empty> deleteResult = this.actionHistoryStore.deleteActionHistory(historyId, timestamp);
            if (!deleteResult.isSucceeded()) {
                completion.handle(ActionHistoryError.SQLITE_QUERY_ERROR.getError());
                return;
            }

            ActionHistoryRequest actionHistoryDelete = null;
            try {
                // The factory gets no id type here, only the history id and timestamp;
                // deleteActionHistory passes the opposite combination.
                actionHistoryDelete = new ActionHistoryDeleteRequestFactory(this.preferences, this.context, this.deviceInfo, this.sdkComponents, null, historyId, timestamp).create();
            } catch (Exception e) {
                completion.handle(Error.of(e));
                return;
            }

            if (actionHistoryDelete == null) {
                completion.handle(ActionHistoryError.NULL_ACTION_HISTORY_API_MODEL_ERROR.getError());
                return;
            }

            Map<String, String> additionalHttpHeaderField = new HashMap<>();
            if (authToken != null) {
                additionalHttpHeaderField.put("Authorization", authToken);
            }

            try {
                AbxLog.d(actionHistoryDelete.getJson().toString(4), true);
                AbxLog.d(actionHistoryDelete.getUrl(), true);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }

            HttpRequest request = new HttpRequest(this.preferences, this.context);
            request.headers = (HashMap<String, String>) additionalHttpHeaderField;
            HttpRequest httpRequest = request.delete(actionHistoryDelete);

            new ApiConnectionManager().sendSync(httpRequest).onSuccess(response -> {
                AbxLog.d("deleteActionHistory connect success!!", true);
                completion.handle(Success.empty());
            }).onFailure(error -> {
                AbxLog.w("deleteActionHistory connect failed!!", true);
                completion.handle(ActionHistoryError.DELETE_REMOTE_DB_FAIL_ERROR.getError());
            });
        });
    }

    /**
     * Deletes all server-synced histories locally, then sends a DELETE for the given id type. As
     * in sendAction, the local rows are gone before the remote result is known.
     */
    @Override
    public final void deleteActionHistory(@Nullable String authToken, @Nullable ActionHistoryIdType idType, Completion<Result<Empty>> completion) {
        if (this.actionHistoryExecutor == null || this.actionHistoryExecutor.isShutdown()) {
            completion.handle(Error.of("actionHistoryExecutor is not available now!"));
            return;
        }

        this.actionHistoryExecutor.submit(() -> {
            Result<Empty> deleteResult = this.actionHistoryStore.deleteSyncedActionHistories();
            if (!deleteResult.isSucceeded()) {
                completion.handle(ActionHistoryError.SQLITE_QUERY_ERROR.getError());
                return;
            }

            ActionHistoryRequest actionHistoryDelete = null;
            try {
                // A null history id and timestamp 0 make this request cover the id type rather
                // than a single history.
                actionHistoryDelete = new ActionHistoryDeleteRequestFactory(this.preferences, this.context, this.deviceInfo, this.sdkComponents, idType, null, 0).create();
            } catch (Exception e) {
                completion.handle(Error.of(e));
                return;
            }

            if (actionHistoryDelete == null) {
                completion.handle(ActionHistoryError.NULL_ACTION_HISTORY_API_MODEL_ERROR.getError());
                return;
            }

            Map<String, String> additionalHttpHeaderField = new HashMap<>();
            if (authToken != null) {
                additionalHttpHeaderField.put("Authorization", authToken);
            }

            HttpRequest request = new HttpRequest(this.preferences, this.context);
            request.headers = (HashMap<String, String>) additionalHttpHeaderField;
            HttpRequest httpRequest = request.delete(actionHistoryDelete);

            try {
                AbxLog.d(actionHistoryDelete.getJson().toString(4), true);
                AbxLog.d(actionHistoryDelete.getUrl(), true);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }

            new ApiConnectionManager().sendSync(httpRequest).onSuccess(response -> {
                AbxLog.d("deleteAllActionHistory connect success!!", true);
                completion.handle(Success.empty());
            }).onFailure(error -> {
                AbxLog.d("deleteAllActionHistory connect failed!!", true);
                completion.handle(ActionHistoryError.DELETE_REMOTE_DB_FAIL_ERROR.getError());
            });
        });
    }

    /**
     * Local only: deletes server-synced histories and passes the store's Result to completion,
     * with no network request.
     */
    @Override
    public final void deleteAllActionHistory(Completion<Result<Empty>> completion) {
        if (this.actionHistoryExecutor == null || this.actionHistoryExecutor.isShutdown()) {
            completion.handle(Error.of("actionHistoryExecutor is not available now!"));
            return;
        }

        this.actionHistoryExecutor.submit(() -> {
            completion.handle(this.actionHistoryStore.deleteSyncedActionHistories());
        });
    }

    /**
     * Deletes every local action history on the executor. The outcome is only logged, since there
     * is no completion.
     */
    @Override
    public final void resetSession() {
        if (this.actionHistoryExecutor == null || this.actionHistoryExecutor.isShutdown()) {
            return;
        }

        this.actionHistoryExecutor.submit(() -> {
            this.actionHistoryStore.deleteAllActionHistories()
                    .onSuccess(empty -> AbxLog.d("clearAllActionHistoryInLocalDB onSuccess!", true))
                    .onFailure(exception -> AbxLog.d("clearAllActionHistoryInLocalDB onFailure: " + exception.getMessage(), true));
        });
    }
}
