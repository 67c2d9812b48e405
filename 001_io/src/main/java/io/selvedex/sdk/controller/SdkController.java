/*
 * Turns SDK calls into Command values and runs them one at a time as CommandTask runnables on an
 * executor; dispatch forwards most of them to whichever SelveDexApi is current in abxContext. That
 * context starts as a PreInitController (loadState) and becomes an SdkFacade after a successful
 * INITIALIZE. It becomes a DisabledSelveDexApi on init failure, pause, all-stop, forget-me or data
 * deletion, and onRestartCompleted sets it back. submit decides whether a command runs now, waits
 * in commandQueue, becomes the single pendingResume, or is dropped; processQueue then releases
 * waiting work one item per call once the install referrer is complete and initialized is set, and
 * holds session-bound commands until resumed. Commands that throw ActionException go to retryQueue
 * and are replayed only when commandQueue is empty. components, sdkListener, dataRegistry,
 * executor and both queues must be assigned first; until then the guarded methods only log and
 * return.
 */
package io.selvedex.sdk.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.autoevent.DailyFirstOpenTimer;
import io.selvedex.sdk.autoevent.SessionTracker;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data.SdkVersion;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DeleteSyncStatus;
import io.selvedex.sdk.domain.model.ErasureRequest;
import io.selvedex.sdk.domain.model.MapDataModel;
import io.selvedex.sdk.domain.model.PropertyUpdateBuilder;
import io.selvedex.sdk.domain.model.Result2;
import io.selvedex.sdk.domain.model.SubscriptionStatus;
import io.selvedex.sdk.event.Component;
import io.selvedex.sdk.event.ComponentFactory;
import io.selvedex.sdk.event.EventUploadTimer;
import io.selvedex.sdk.event.ServiceContainer;
import io.selvedex.sdk.exception.ActionException;
import io.selvedex.sdk.helper.MiscUtils;
import io.selvedex.sdk.network.RequestSender;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.provider.ErasureModelProvider;
import io.selvedex.sdk.registry.DataChangeListener;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.registry.GdprCallback;
import io.selvedex.sdk.registry.RepositoryImpl;
import io.selvedex.sdk.repository.AppComponents;
import io.selvedex.sdk.task.CompletionTask;
import io.selvedex.sdk.data.TrackedEvent;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Also serves as an EventDispatcher: events handed to dispatch(TrackedEvent) enter the same
 * LOG_EVENT path as logEvent, so they are queued and stamped the same way.
 */
public class SdkController implements EventDispatcher {

    /**
     * The container behind the SDK; every use casts it to ServiceContainer, and a null value makes
     * changeContext, disableSdk, isInstallReferrerCompleted and getCurrentUserPropertyModel bail
     * out early.
     */
    public Component components;
    public ComponentFactory installReferrerTracker;
    /**
     * Target of every dispatched command. It is replaced through changeContext, by direct
     * assignment in loadState, onStartFailed and the CHANGE_ABX_CONTEXT case, and its class tells
     * onRestartCompleted and RESTART_SDK whether the SDK is currently disabled.
     */
    public SelveDexApi abxContext;
    /**
     * Source of the pause, stop, GDPR, delete-state, version and key values read below;
     * registerDataListeners also hangs the pause and all-stop reactions on it.
     */
    public DataRegistry dataRegistry;

    /**
     * If this executor has been shut down, submit replaces it with a single-thread executor.
     */
    public ExecutorService executor;
    /**
     * Gate for processQueue and for the five commands submit lets through early. It is set by the
     * INITIALIZE callback on both SUCCESS and FAILURE, and cleared only by RESTART_SDK when the
     * context is disabled.
     */
    public boolean initialized = false;
    /**
     * While true, submit sends every command straight to the executor. It is set when ON_RESUME
     * runs or when processQueue releases pendingResume, and cleared when ON_PAUSE runs.
     */
    public boolean resumed = false;
    /**
     * Holds only the latest ON_RESUME submitted while not resumed; a second one overwrites the
     * first, and processQueue releases it before anything in commandQueue.
     */
    public CommandTask pendingResume;
    /**
     * FIFO of commands that arrived before the SDK could take them. Only the head is examined, so
     * a head waiting for a resume also holds back everything behind it.
     */
    public Queue<CommandTask> commandQueue;
    /**
     * Commands whose dispatch threw ActionException, stored as plain CommandData and rebuilt into
     * new tasks when processQueue reaches them.
     */
    public Queue<CommandData> retryQueue;
    /**
     * Passed to every SdkFacade, DisabledSelveDexApi, CompletionTask and restart PreInitController
     * built here, and cast to RepositoryImpl for the forget-me request.
     */
    public AppComponents sdkListener;
    public ControllerContext controllerContext;
    /**
     * Set before restartSdk is called and cleared at the top of onRestartCompleted; while set, a
     * second RESTART_SDK returns without running either callback.
     */
    public boolean initRestartInProgress = false;
    /**
     * Set before deleteUserData and cleared in its result callback; while set, a repeated delete
     * command returns without running either callback.
     */
    public boolean deleteInProgress = false;

    public SdkController() {
    }

    /**
     * Swaps the active SelveDexApi and mirrors it into the container's sdkInfo so both hold the
     * same object. Before components and abxContext exist it only logs.
     */
    public void changeContext(SelveDexApi context) {
        if (abxContext == null || components == null) {
            AbxLog.d("controller.changeABXContext is called before controller.startcontroller", true);
            return;
        }
        // A context of the same class is refused. A second disableSdk therefore keeps the first
        // DisabledSelveDexApi and its reason.
        if (abxContext.getClass() == context.getClass()) {
            AbxLog.d("Same ABXContext! : " + abxContext.getClass().getName() + ", Cannot change ABXContext!", true);
            return;
        }
        // sdkInfo is updated together with abxContext so code reading the container sees the new
        // context too.
        abxContext = context;
        ((ServiceContainer) components).sdkInfo = context;
        return;
    }

    /**
     * Routes a command by state. Once initialized, REQUEST_INSTALL_REFERRER,
     * RUN_IN_BACKGROUND_WITHOUT_ORDER, RESTART_SDK, DELETE_USER_DATA_AND_STOP_SDK and
     * INSERT_PUSH_DATA skip the queue. Once resumed, every command skips it. Before that,
     * INITIALIZE runs at once, ON_RESUME is parked, ON_PAUSE is dropped and the rest are queued.
     * For example, LOGIN submitted before the first resume is queued and only leaves through
     * processQueue.
     */
    public final void submit(Command command, Object... args) {
        if (executor == null || commandQueue == null) {
            AbxLog.d("controller.submit is called before controller.startcontroller", true);
            return;
        }

        // Submitting to a shut-down ExecutorService throws RejectedExecutionException, so a fresh
        // executor is made instead.
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }

        // These five bypass the queue once initialized even if no resume has happened yet, so
        // restart, delete, referrer and push data do not wait for an activity.
        if (initialized && command == Command.REQUEST_INSTALL_REFERRER) {
            submitTask(executor, new CommandTask(command, args));
            return;
        }
        if (initialized && command == Command.RUN_IN_BACKGROUND_WITHOUT_ORDER) {
            submitTask(executor, new CommandTask(command, args));
            return;
        }
        if (initialized && command == Command.RESTART_SDK) {
            submitTask(executor, new CommandTask(command, args));
            return;
        }
        if (initialized && command == Command.DELETE_USER_DATA_AND_STOP_SDK) {
            submitTask(executor, new CommandTask(command, args));
            return;
        }
        if (initialized && command == Command.INSERT_PUSH_DATA) {
            submitTask(executor, new CommandTask(command, args));
            return;
        }

        // Commands submitted while resumed keep whatever eventId and createdAt they carry, because
        // the stamping in processQueue is only reached by queued tasks.
        if (resumed) {
            submitTask(executor, new CommandTask(command, args));
            return;
        }

        // INITIALIZE is never queued; it must run so that initialized can become true and unblock
        // the queue.
        if (command == Command.INITIALIZE) {
            submitTask(executor, new CommandTask(command, args));
        } else if (command == Command.ON_RESUME) {
            // Not queued: an older parked resume is overwritten, and processQueue releases the
            // parked one with priority.
            pendingResume = new CommandTask(command, args);
            AbxLog.d(command.toString() + " is queued", true);
        } else if (command.equals(Command.ON_PAUSE)) {
            // queued command do not care ON_PAUSE event
            // ignore ON_PAUSE when cannot be immediately executed.
        } else {
            // Clearing both fields here makes processQueue assign a fresh id and UTC creation time
            // when the event actually leaves the queue.
            if (command == Command.LOG_EVENT) {
                TrackedEvent event = (TrackedEvent) args[0];
                if (event != null) {
                    event.eventId = null;
                    event.createdAt = null;
                    // The rebuilt array carries the event alone, so any extra arguments passed
                    // with LOG_EVENT are not queued.
                    args = new Object[]{event};
                }
            }

            commandQueue.offer(new CommandTask(command, args));
            AbxLog.d(command.toString() + " is queued", true);
        }
        // Tried immediately so the just-queued command runs without waiting for another trigger
        // when the referrer, init and resume conditions already hold.
        processQueue();
    }

    /**
     * Each submission pulls the next waiting item through processQueue, which in turn calls back
     * here. This mutual recursion is how one trigger drains the whole queue: one item per step,
     * stopping when nothing more can be released.
     */
    public final void submitTask(final ExecutorService executor, final CommandTask task) {
        AbxLog.d("submit()->" + task.data.command + " Thread: " + Thread.currentThread().getName(), true);
        executor.submit(task);
        processQueue();
    }

    /**
     * Calls buildReferrerClient on every check, then returns the stored completion flag, which
     * defaults to false; without components it reports false, which keeps processQueue closed.
     */
    public final boolean isInstallReferrerCompleted() {
        if (CommonUtils.isNull(components)) {
            return false;
        }
        ServiceContainer container = (ServiceContainer) components;
        // 레퍼러를 조회한다
        container.buildReferrerClient();
        return container.keyValueStore.getBoolean(DataKey.BOOLEAN_IS_INSTALL_REFERRER_COMPLETED, false);
    }

    /**
     * Runnable for one command; run decides what happens when dispatch fails.
     */
    public class CommandTask implements Runnable {
        public CommandData data;

        public CommandTask(Command _command, Object... _args) {
            data = new CommandData(_command, _args);
        }

        /**
         * ActionException, which the log text links to a call made before initialization, sends
         * the command to retryQueue. Any other exception, including the IllegalStateException from
         * an unknown command, is logged and the command is dropped.
         */
        @Override
        public void run() {
            try {
                // A task without data only triggers the context's idle-time hook.
                if (data == null) {
                    abxContext.runOnIdleTime();
                    return;
                }

                dispatch(data);
            } catch (ActionException e) {
                try {
                    AbxLog.w(data.command + "\n" + String.format("초기화전에 호출되었습니다. 메시지 : %s", e.toString()), true);
                    // 데이터 큐에 쌓아놓는다.
                    if (data != null) {
                        // Replayed by processQueue only after commandQueue is empty, as a new task
                        // with the same command and arguments.
                        retryQueue.offer(data);
                        AbxLog.d(data.command.toString() + " is queued", true);
                    }
                } catch (Exception ee) {
                    AbxLog.e(String.format("메시지를 처리하는 도중 에러가 발생했습니다. 해당 메시지는 무시합니다. 메시지 : %s", data.command.toString()), ee, true);
                }
            } catch (Exception e) {
                AbxLog.e(String.format("메시지를 처리하는 도중 에러가 발생했습니다. 해당 메시지는 무시합니다. 메시지 : %s", data.command.toString()), e, true);
            }
        }

        /**
         * Unpacks the positional args for each command and calls the matching context method.
         * Cases that end with break also run runOnIdleTime at the end; cases that return early
         * (forget-me already synced, delete or restart rejected) skip it.
         */
        public final void dispatch(CommandData command) {
            switch (command.command) {
                case CHANGE_ABX_CONTEXT:
                    // Assigns the field directly, so the same-class check in changeContext and the
                    // sdkInfo mirror are bypassed.
                    abxContext = (SelveDexApi) command.args[0];
                    break;
                case INITIALIZE:
                    Context context = (Context) command.args[0];
                    String appKey = (String) command.args[1];
                    String secretKey = (String) command.args[2];
                    // The result callback marks initialization as done, chooses the next context
                    // from the result, and then makes sure the install referrer gets requested.
                    abxContext.initialize(context, appKey, secretKey, new Result2() {
                        @Override
                        public void onResult(ResultCode code, Object obj) {
                            String msg = (String) obj;
                            // initialized becomes true on FAIL as well, so queued commands are not
                            // stuck forever. After disableSdk they reach the DisabledSelveDexApi
                            // instead.
                            initialized = true;
                            AbxLog.d(msg, true);
                            switch (code) {
                                case SUCCESS:
                                    // A new SdkFacade has a different class from the
                                    // PreInitController, so changeContext accepts it. Since
                                    // initialized is now true, processQueue can release queued
                                    // commands, provided the referrer is already complete.
                                    changeContext(new SdkFacade(components, sdkListener));
                                    processQueue();
                                    break;
                                case FAILURE:
                                    // The swap to DisabledSelveDexApi also tears down timers and
                                    // observers, and may restore and re-initialize the user if
                                    // isUserRestoreNeeded holds.
                                    disableSdk(msg);
                                    break;
                            }

                            // Runs after either result. With initialized now true,
                            // REQUEST_INSTALL_REFERRER bypasses the queue; processQueue stays
                            // closed until the referrer flag is stored.
                            if (!isInstallReferrerCompleted()) {
                                submit(Command.REQUEST_INSTALL_REFERRER);
                            }
                        }
                    });
                    break;
                case REQUEST_INSTALL_REFERRER:
                    abxContext.fetchInstallReferrer();
                    break;
                case LOG_EVENT:
                    TrackedEvent event = (TrackedEvent) command.args[0];
                    abxContext.logEvent(event);
                    break;
                case SAVE_USER_PROPERTY:
                    PropertyUpdateBuilder saveUserProperty = (PropertyUpdateBuilder) command.args[0];
                    abxContext.saveUserProperty(saveUserProperty);
                    break;
                case CLEAR_USER_PROPERTY:
                    abxContext.clearUserProperty();
                    break;
                case LOGIN:
                    // A completion is optional and is read only when exactly two args were passed;
                    // with one arg, login gets null.
                    String userId = (String) command.args[0];
                    Completion completion = null;
                    if (command.args.length == 2) {
                        completion = (Completion) command.args[1];
                    }

                    abxContext.login(userId, completion);
                    break;
                case LOGOUT:
                    // Likewise optional: a single arg is taken as the completion, and no args
                    // passes null.
                    completion = null;
                    if (command.args.length == 1) {
                        completion = (Completion) command.args[0];
                    }
                    abxContext.logout(completion);
                    break;
                case PUT_DATA_REGISTRY:
                    TypedParam param = (TypedParam) command.args[0];
                    abxContext.putDataRegistry(param);
                    break;
                // Setting resumed before processQueue lets queued session-bound commands such as
                // LOG_EVENT, LOGIN or DEEPLINK be released in this same step.
                case ON_RESUME:
                    Activity activity = (Activity) command.args[0];
                    abxContext.onResume(activity);
                    resumed = true;
                    processQueue();
                    break;
                // From here, submit queues commands again, and session-bound commands at the head
                // of commandQueue wait for the next resume.
                case ON_PAUSE:
                    abxContext.onPause();
                    resumed = false;
                    break;
                case DEEPLINK:
                    activity = (Activity) command.args[0];
                    abxContext.deeplink(activity);
                    break;

                case DEEPLINK_WITH_INTENT:
                    Intent intent = (Intent) command.args[0];
                    abxContext.deeplinkWithIntent(intent);
                    break;
                case LOG_SAME_EVENT_WITH_PAGING:
                    String namespace = (String) command.args[0];
                    String action = (String) command.args[1];
                    List<JSONObject> pageList = (List<JSONObject>) command.args[2];
                    abxContext.logSameEventWithPaging(namespace, action, pageList);
                    break;
                case FLUSH_ALL_EVENTS:
                    completion = (Completion) command.args[0];
                    abxContext.flushAllEvents(completion);
                    break;
                case SAVE_USER_PROPERTY_WITHOUT_EVENT:
                    PropertyUpdateBuilder saveUserPropertyWithoutEvent = (PropertyUpdateBuilder) command.args[0];
                    abxContext.saveUserPropertyWithoutEvent(saveUserPropertyWithoutEvent);
                    break;
                case GET_USER_ID:
                    Completion getUserIdCompletion = (Completion) command.args[0];
                    abxContext.getUserId(getUserIdCompletion);
                    break;
                case GDPR_FORGET_ME:
                    // handleGdprForget gets a no-op callback here. When it returns true and the
                    // server-sync flag is already set, the case returns before sending anything,
                    // disabling the SDK or running the idle hook.
                    if (MiscUtils.handleGdprForget(dataRegistry, () -> {
                    })) {
                        AbxLog.i("Set GDPR Sync set:: " + MiscUtils.isGdprForgetSynced(dataRegistry), true);
                        if (MiscUtils.isGdprForgetSynced(dataRegistry)) {
                            AbxLog.i("Set GDPR is already set the 'true'", true);
                            return;
                        }
                    }

                    // 서버에 전송함
                    RepositoryImpl gdprRepository = (RepositoryImpl) sdkListener;
                    try {
                        RequestSender sender = new RequestSender<>(new GdprCallback(gdprRepository), gdprRepository.storage);
                        ErasureModelProvider modelProvider = new ErasureModelProvider(gdprRepository.storage);
                        ErasureRequest request = modelProvider.buildErasureRequest();
                        sender.send(((ServiceContainer) gdprRepository.component).createApiConnection().post(request), false);

                    } catch (Exception e) {
                        AbxLog.e("GDPR Request Error: ", e, true);
                    }
                    // GDPR.forgetMe.sdk.async 성공유무 상관없이 SDKStop 처리
                    disableSdk("GDPR FORGET ME");
                    break;

                case FETCH_ACTION_HISTORY_FROM_SERVER:
                    namespace = (String) command.args[0];
                    ActionHistoryIdType tagType = (ActionHistoryIdType) command.args[1];
                    List<String> ids = (List<String>) command.args[2];
                    completion = (Completion) command.args[3];
                    abxContext.fetchActionHistoryFromServer(namespace, tagType, ids, completion);
                    break;
                case GET_ACTION_HISTORY:
                    // The casts unbox the stored objects, so offset and limit must be passed as
                    // Integer; any other boxed type throws ClassCastException, which run logs
                    // before dropping the command.
                    int offset = (int) command.args[0];
                    int limit = (int) command.args[1];
                    List queryList = (List) command.args[2];
                    completion = (Completion) command.args[3];
                    abxContext.getActionHistory(offset, limit, queryList, completion);
                    break;
                case INSERT_PUSH_DATA:
                    String json = (String) command.args[0];
                    abxContext.insertPushData(json);
                    break;
                case GET_SELF_SERVE_IN_APP_MESSAGES:
                    SelveDexRm.GetSelfServeInAppMessagesCallback getSelfServeInAppMessagesCallback = (SelveDexRm.GetSelfServeInAppMessagesCallback) command.args[0];
                    abxContext.getAllSelfServeInAppMessages(getSelfServeInAppMessagesCallback);
                    break;
                case GET_ALL_IN_APP_MESSAGE:
                    completion = (Completion) command.args[0];
                    abxContext.getAllInAppMessage(completion);
                    break;
                case GET_ALL_ACTION_HISTORY:
                    queryList = (List) command.args[0];
                    completion = (Completion) command.args[1];
                    abxContext.getAllActionHistory(queryList, completion);
                    break;
                case DELETE_ACTION_HISTORY:
                    namespace = (String) command.args[0];
                    String createdAt = (String) command.args[1];
                    // The timestamp must arrive as a Long for this unboxing cast to succeed.
                    long timestamp = (long) command.args[2];
                    completion = (Completion) command.args[3];
                    abxContext.deleteActionHistory(namespace, createdAt, timestamp, completion);
                    break;
                case DELETE_ALL_ACTION_HISTORY:
                    namespace = (String) command.args[0];
                    tagType = (ActionHistoryIdType) command.args[1];
                    completion = (Completion) command.args[2];
                    abxContext.deleteAllActionHistory(namespace, tagType, completion);
                    break;
                case FETCH_IN_APP_MESSAGE:
                    boolean forceFetch = (boolean) command.args[0];
                    completion = (Completion) command.args[1];
                    abxContext.fetchInAppMessage(forceFetch, completion);
                    break;
                case CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB:
                    completion = (Completion) command.args[0];
                    abxContext.clearSyncedActionHistoryInLocalDb(completion);
                    break;
                case CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB:
                    abxContext.clearAllActionHistoryInLocalDb();
                    break;
                case OPEN_IN_APP_MESSAGE:
                    namespace = (String) command.args[0];
                    completion = (Completion) command.args[1];
                    abxContext.openInAppMessage2(namespace, completion);
                    break;
                case DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS:
                    abxContext.deleteAllInAppMessageDbContents();
                    break;
                case DELETE_USER_DATA_AND_STOP_SDK:
                    namespace = (String) command.args[0];
                    Runnable successCallback = (Runnable) command.args[1];
                    Runnable failCallback = (Runnable) command.args[2];

                    boolean isSdkPaused = MiscUtils.isSdkPaused(dataRegistry);
                    // The && short-circuits, so handleGdprForget, with forgetMe as its callback,
                    // is only evaluated when the SDK is not paused.
                    boolean isGdprForgetSet = !isSdkPaused && MiscUtils.handleGdprForget(dataRegistry, () -> forgetMe());

                    // A paused SDK or a true forget-me result runs only the failure callback, with
                    // no server call and no disable.
                    if (isSdkPaused || isGdprForgetSet) {
                        if (failCallback != null)
                            failCallback.run();

                        AbxLog.d("deleteUserDataAndStopSDK is failed due to (gdpr || pause || stop)", false);
                        return;
                    }

                    MiscUtils.logDrState(dataRegistry);

                    DeleteSyncStatus deleteStatus = MiscUtils.getDrState(dataRegistry);
                    // An already synced deletion reports success without calling the server again.
                    if (deleteStatus == DeleteSyncStatus.DELETE_SYNCED) {
                        AbxLog.d("Delete user data already synced!", true);
                        if (successCallback != null)
                            successCallback.run();
                        return;
                    }

                    // A duplicate request while one is pending returns silently, so its callbacks
                    // are never run.
                    if (deleteInProgress) {
                        AbxLog.d("Delete API is already processing!", true);
                        return;
                    }

                    deleteInProgress = true;

                    abxContext.deleteUserData(namespace, new Result2() {
                        @Override
                        public void onResult(ResultCode code, Object obj) {
                            // The flag is cleared and the SDK disabled before either callback
                            // runs, so both callbacks observe a DisabledSelveDexApi context.
                            deleteInProgress = false;
                            disableSdk("SDK STOPPED");
                            switch (code) {
                                case SUCCESS:
                                    if (successCallback != null)
                                        successCallback.run();
                                    break;
                                case FAILURE:
                                    if (failCallback != null)
                                        failCallback.run();
                                    break;
                            }
                        }
                    });
                    break;

                case RESTART_SDK:
                    namespace = (String) command.args[0];
                    Runnable restartSuccessCallback = (Runnable) command.args[1];
                    Runnable restartFailCallback = (Runnable) command.args[2];
                    // Args are namespace, success Runnable, failure Runnable and an init-restart
                    // Boolean that is unboxed into isInitRestart.
                    boolean isInitRestart = (boolean) command.args[3];

                    isSdkPaused = MiscUtils.isSdkPaused(dataRegistry);
                    // Same pause and forget-me guard as deletion: when either applies, only the
                    // failure callback runs.
                    isGdprForgetSet = !isSdkPaused && MiscUtils.handleGdprForget(dataRegistry, () -> forgetMe());

                    if (isSdkPaused || isGdprForgetSet) {
                        if (restartFailCallback != null)
                            restartFailCallback.run();

                        AbxLog.d("restartSDK is failed due to (gdpr || pause || stop)", false);
                        return;
                    }

                    MiscUtils.logDrState(dataRegistry);

                    DeleteSyncStatus initRestartStatus = MiscUtils.getDrState(dataRegistry);
                    // A restart already recorded as synced reports success without calling the
                    // server.
                    if (initRestartStatus == DeleteSyncStatus.INIT_RESTART_SYNCED) {
                        AbxLog.d("Restart already synced!", true);
                        if (restartSuccessCallback != null)
                            restartSuccessCallback.run();
                        return;
                    }

                    if (initRestartInProgress) {
                        AbxLog.d("InitRestart API is already processing!", true);
                        return;
                    }

                    initRestartInProgress = true;

                    // From a disabled context, clearing both flags puts submit back in queueing
                    // mode. Commands then wait until the INITIALIZE issued by onRestartCompleted
                    // reports back, and ON_RESUME is parked again.
                    if (abxContext instanceof DisabledSelveDexApi) {
                        initialized = false;
                        resumed = false;
                    }

                    abxContext.restartSdk(namespace, isInitRestart, new Result2() {
                        @Override
                        public void onResult(ResultCode code, Object obj) {
                            // Called before the callbacks so the in-progress flag is cleared and,
                            // if the context is still disabled, re-initialization is already
                            // submitted when they run.
                            onRestartCompleted();

                            switch (code) {
                                case SUCCESS:
                                    if (restartSuccessCallback != null)
                                        restartSuccessCallback.run();
                                    break;
                                case FAILURE:
                                    if (restartFailCallback != null)
                                        restartFailCallback.run();
                                    break;
                            }
                        }
                    });
                    break;

                case GET_ATTRIBUTION_DATA:
                    namespace = (String) command.args[0];
                    SelveDexRm.GetAttributionDataCallback getAttributionDataCallback = (SelveDexRm.GetAttributionDataCallback) command.args[1];
                    abxContext.requestGetAttributionData(namespace, getAttributionDataCallback, dataRegistry);
                    break;

                case GET_SUBSCRIPTION_STATUS:
                    SelveDexRm.GetSubscriptionStatusCallback getSubscriptionStatusCallback = (SelveDexRm.GetSubscriptionStatusCallback) command.args[0];
                    abxContext.getSubscriptionStatus(getSubscriptionStatusCallback, dataRegistry);
                    break;

                case SET_SUBSCRIPTION_STATUS:
                    SubscriptionStatus subscriptionStatus = (SubscriptionStatus) command.args[0];
                    SelveDexRm.SetSubscriptionStatusCallback setSubscriptionStatusCallback = (SelveDexRm.SetSubscriptionStatusCallback) command.args[1];
                    abxContext.setSubscriptionStatus(subscriptionStatus, setSubscriptionStatusCallback, dataRegistry);
                    break;

                case SET_CI_PROPERTY:
                    String ciPropertyName = (String) command.args[0];
                    String ciPropertyValue = (String) command.args[1];
                    SelveDexRm.SetCiProfileCallback setCiPropertyCallback = (SelveDexRm.SetCiProfileCallback) command.args[2];
                    abxContext.setCiProperty(ciPropertyName, ciPropertyValue, setCiPropertyCallback, dataRegistry);
                    break;

                // Both run the Runnable on the executor thread. They differ only in submit:
                // WITHOUT_ORDER skips the queue once initialized, while IN_ORDER waits in
                // commandQueue until resumed.
                case RUN_IN_BACKGROUND_WITHOUT_ORDER:
                case RUN_IN_BACKGROUND_IN_ORDER:
                    Runnable runnable = (Runnable) command.args[0];
                    runnable.run();
                    break;

                default:
                    // Every Command constant has a case, so this is reached only for an unhandled
                    // addition; run catches the exception and drops the command.
                    throw new IllegalStateException("Unexpected value: " + command.command);
            }
            // Lets the context do idle-time work after each command that completed through a
            // break.
            abxContext.runOnIdleTime();
        }
    }

    /**
     * Command plus its positional arguments; dispatch relies on the argument order chosen by the
     * caller of submit.
     */
    public static class CommandData {
        public Command command;
        public Object[] args;

        public CommandData(Command _command, Object... _args) {
            command = _command;
            args = _args;
        }
    }

    /**
     * Each constant has a case in dispatch, and some get special routing in submit or
     * processQueue, so a new constant needs a dispatch case or it hits the default.
     */
    public enum Command {
        CHANGE_ABX_CONTEXT(),
        INITIALIZE(),
        REQUEST_INSTALL_REFERRER,
        SAVE_USER_PROPERTY,
        SAVE_USER_PROPERTY_WITHOUT_EVENT,
        CLEAR_USER_PROPERTY,
        GET_USER_ID,
        LOGIN,
        LOGOUT,
        LOG_EVENT,
        LOG_SAME_EVENT_WITH_PAGING,
        FLUSH_ALL_EVENTS,
        ON_RESUME,
        ON_PAUSE,
        DEEPLINK,
        DEEPLINK_WITH_INTENT,
        GDPR_FORGET_ME,
        PUT_DATA_REGISTRY,
        RUN_IN_BACKGROUND_IN_ORDER,
        RUN_IN_BACKGROUND_WITHOUT_ORDER,
        DELETE_USER_DATA_AND_STOP_SDK,
        RESTART_SDK,
        FETCH_ACTION_HISTORY_FROM_SERVER,
        INSERT_PUSH_DATA,
        GET_ACTION_HISTORY,
        GET_ALL_ACTION_HISTORY,
        DELETE_ACTION_HISTORY,
        DELETE_ALL_ACTION_HISTORY,
        CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB,
        CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB,
        FETCH_IN_APP_MESSAGE,
        GET_ALL_IN_APP_MESSAGE,
        GET_SELF_SERVE_IN_APP_MESSAGES,
        OPEN_IN_APP_MESSAGE,
        DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS,
        GET_ATTRIBUTION_DATA,
        GET_SUBSCRIPTION_STATUS,
        SET_SUBSCRIPTION_STATUS,
        SET_CI_PROPERTY
    }

    public void logEvent(final TrackedEvent event) {
        // Goes through submit, so before a resume the event is queued and gets its id and time
        // when released.
        submit(Command.LOG_EVENT, event);
    }

    @Override
    public void dispatch(TrackedEvent event) {
        logEvent(event);
    }

    /**
     * The foreground flag and upload timer are set on the caller's thread right away, while the
     * ON_RESUME command itself may be parked until processQueue opens.
     */
    public void onResume(Activity activity) {
        ((ServiceContainer) components).eventListeners.isForeground.set(true);
        ((ServiceContainer) components).eventObservable.startTimer();
        submit(Command.ON_RESUME, activity);
    }

    public void forgetMe() {
        submit(Command.GDPR_FORGET_ME);
    }

    /**
     * Returns the API client's snapshot. When components is missing or reading it throws, it
     * returns an empty model built with a null first argument instead.
     */
    public MapDataModel getCurrentUserPropertyModel() {
        try {
            if (components == null) {
                AbxLog.d("controller.getCurrentUserPropertyModel is called before controller.startcontroller", true);
                return new MapDataModel(null, new HashMap<>());
            }
            return ((ServiceContainer) components).apiClient.getSnapshot();
        } catch (Exception e) {
            AbxLog.e(e, true);
            return new MapDataModel(null, new HashMap<>());
        }
    }

    public boolean isUserRestoreNeeded() {
        if (dataRegistry == null) {
            AbxLog.d("dataRegistry is null", true);
            return false;
        }

        String dfnId = dataRegistry.getString(DataKey.STRING_DFN_ID, (String) null);
        if (!CommonUtils.isNullOrEmpty(dfnId))
            return false;

        // The no-op callback means only the boolean result matters here.
        if (!MiscUtils.handleGdprForget(dataRegistry, () -> {
        }))
            return false;

        String sdkVersion = dataRegistry.getString(DataKey.STRING_SDK_VERSION, (String) null);

        if (!isKnownVersion(sdkVersion))
            return false;

        if (MiscUtils.isSdkPaused(dataRegistry))
            return false;

        if (MiscUtils.isSdkAllStopped(dataRegistry))
            return false;

        return true;
    }

    public void registerDataListeners() {
        // Turns on listener notification before the listeners below are attached.
        dataRegistry.notifyListeners = true;

        // Only a stored value of 1 acts: it first executes a CompletionTask on sdkListener and
        // then disables the SDK. A value of 0 does nothing, and a non-long value only logs the
        // mismatch.
        dataRegistry.addListener(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, (old, value) -> {
            try {
                long v = value.getLongValue();
                if (v == 1) {
                    CompletionTask completionTask = new CompletionTask(sdkListener);
                    completionTask.execute();
                    disableSdk("Selvedex Pause");
                }
            } catch (TypedParam.TypeMismatchException e) {
                AbxLog.e(e, true);
            }
        });

        // All-stop disables the SDK for a value of 1 without the CompletionTask step used for
        // pause.
        dataRegistry.addListener(DataKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, (old, value) -> {

            try {
                long v = value.getLongValue();
                if (v == 1) {
                    disableSdk("Selvedex All Stop");
                }
            } catch (TypedParam.TypeMismatchException e) {
                AbxLog.e(e, true);
            }
        });

        List<DataKey> keyList = Arrays.asList(
                DataKey.STRING_LAST_FIRSTOPEN_ID,
                DataKey.STRING_LAST_DEEPLINK_ID,
                DataKey.STRING_LAST_OPEN_ID,
                DataKey.STRING_DFN_ID
        );

        // 값이 바뀌면 저장한다.
        DataChangeListener saveListener = (old, value) -> dataRegistry.save();
        // One listener instance serves all four id keys and saves the whole registry whenever any
        // of them changes.
        for (DataKey key : keyList) {
            dataRegistry.addListener(key, saveListener);
        }

        dataRegistry.addListener(DataKey.STRING_SDK_VERSION, (old, value) -> {
            if (old == null)
                return;

            try {
                if (SdkVersion.compare(old.getStringValue(), "2.3.0.0") >= 0)
                    return;

                AbxLog.d("SDKVersion changed, oldValue : " + old.getStringValue() + ", newValue : " + value.getStringValue(), true);

                dataRegistry.put(new TypedParam(
                        DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY,
                        0,
                        5,
                        SdkController.class.getName(),
                        true));
                dataRegistry.put(new TypedParam(
                        DataKey.STRING_IN_APP_MESSAGE_CHECKSUM,
                        null,
                        5,
                        SdkController.class.getName(),
                        true));
            } catch (Exception e) {
                AbxLog.e(e, true);
            }
        });
    }

    public final boolean isKnownVersion(final String currentVersion) {
        if ("2.3.1.6".equals(currentVersion)) return true;
        if ("2.3.1.7".equals(currentVersion)) return true;
        if ("2.3.1.8".equals(currentVersion)) return true;

        return false;
    }

    public void initialize(final Context context, final String appKey, final String secretKey) {
        // INITIALIZE always goes straight to the executor, whatever the queue state.
        submit(Command.INITIALIZE, context, appKey, secretKey);
    }

    /**
     * Sets the first state: commands run on a PreInitController built on the container and its
     * repository until initialization reports back, and the pause, all-stop, id and SDK version
     * listeners are registered on the data registry.
     */
    public void loadState() {
        // Assigned directly rather than through changeContext, so the container's sdkInfo is not
        // updated here and the same-class check does not apply.
        abxContext = new PreInitController(components, ((ServiceContainer) components).sessionManager);
        registerDataListeners();
    }

    /**
     * The controller could not be started, so it runs on a DisabledSelveDexApi: commands are
     * answered as disabled, and those that need a started controller are dropped.
     */
    public void onStartFailed(String reason) {
        // Also a direct assignment, so the container's sdkInfo keeps whatever it held before.
        abxContext = new DisabledSelveDexApi(reason, components, sdkListener);
    }

    /**
     * The in-progress flag is cleared first, so it is released even when the guard below returns.
     * Only a disabled context is rebuilt; from any other context the call just clears the flag.
     */
    public void onRestartCompleted() {
        initRestartInProgress = false;

        if (abxContext == null || components == null || dataRegistry == null) {
            AbxLog.d("controller.onRestartCompleted is called before controller.startcontroller", true);
            return;
        }

        if (abxContext instanceof DisabledSelveDexApi) {
            // PreInitController differs in class from DisabledSelveDexApi, so changeContext
            // accepts the swap.
            changeContext(new PreInitController(components, sdkListener));

            Context context = null;
            try {
                context = ((ServiceContainer) components).context;
            } catch (Exception e) {
                AbxLog.d(Arrays.toString(e.getStackTrace()), true);
            }

            // Both keys come from the registry; if they were never stored, null is passed to
            // initialize.
            String appKey = dataRegistry.getString(DataKey.STRING_APPKEY, (String)null);
            String secretKey = dataRegistry.getString(DataKey.STRING_SECRETKEY, (String)null);

            // INITIALIZE runs immediately; its callback sets initialized and picks SdkFacade or a
            // new disabled context.
            initialize(context, appKey, secretKey);

            ((ServiceContainer) components).eventListeners.restarting.set(false);
            // The null activity reaches the context's onResume. If resumed is false, the command
            // is parked as pendingResume until processQueue opens after initialization.
            onResume(null);
        }
    }

    /**
     * Switches to a disabled context and tears down the running parts: properties, used ad keys,
     * session values, observers and both timers. If isUserRestoreNeeded then holds, it clears the
     * stop and forget-me flags and re-initializes through onRestartCompleted.
     */
    public void disableSdk(String reason) {
        if (components == null || sdkListener == null) {
            AbxLog.d("controller.disableSDK is called before controller.startcontroller", true);
            return;
        }

        // If the context is already a DisabledSelveDexApi, this swap is refused, but the teardown
        // below still runs.
        changeContext(new DisabledSelveDexApi(reason, components, sdkListener));

        ServiceContainer container = (ServiceContainer) components;

        // api client 를 삭제한다.
        if (CommonUtils.notNull(container.apiClient))
            container.apiClient.clearProperties();

        // storage 는 그냥 두는걸로..

        // deeplink
        if (CommonUtils.notNull(container.deeplinkValidator))
            container.deeplinkValidator.usedAdKeys.clear();

        // sessionTracker 를 초기화한다.
        if (CommonUtils.notNull(container.eventTracker)) {
            SessionTracker sessionTracker = container.eventTracker;
            // Session ids are cleared and the end time reset to 0, so no earlier session carries
            // over.
            sessionTracker.setLastCreatedSessionId((String) null);
            sessionTracker.setLastEndSessionId(null);
            sessionTracker.setLastSessionEndTime(0L);
            sessionTracker.observers.clear();
        }

        // eventPublisher-pending 을 삭제한다.
        if (CommonUtils.notNull(container.eventPublisher))
            container.eventPublisher.observers.clear();

        // dailyFirstOpenTimer 를 초기화한다.
        if (CommonUtils.notNull(container.eventFlusher)) {
            DailyFirstOpenTimer dailyFirstOpenTimer = container.eventFlusher;
            dailyFirstOpenTimer.observers.clear();
            // Cancelled after its observers are cleared, so nothing is left listening to it.
            dailyFirstOpenTimer.cancel();
        }

        // Stop observing timer 를 삭제한다.
        if (CommonUtils.notNull(container.eventObservable)) {
            EventUploadTimer eventUploadTimer = container.eventObservable;
            // The upload timer started in onResume is stopped here; a later onResume starts it
            // again.
            eventUploadTimer.cancelTimer();
            eventUploadTimer.observers.clear();
        }

        // By now abxContext is a DisabledSelveDexApi, unless it was never set, so the
        // onRestartCompleted call below takes its re-initialize branch.
        if (isUserRestoreNeeded()) {
            AbxLog.d("restoreUser", true);
            // GDPR, SDK_STOP 관련 데이터 초기화
            if (dataRegistry == null) {
                AbxLog.d("dataRegistry is null", true);
                return;
            }

            // The forget-me and stopped flags, each with its server-sync counterpart, are reset to
            // 0 or false before the re-initialize below.
            dataRegistry.put(new TypedParam(DataKey.LONG_GDPR_FORGETME, 0L, 5, SdkController.class.getName(), true));
            dataRegistry.put(new TypedParam(DataKey.LONG_GDPR_FORGETME_SERVER_SYNC, 0L, 5, SdkController.class.getName(), true));
            dataRegistry.put(new TypedParam(DataKey.BOOLEAN_IS_SDK_STOPPED, false, 5, SdkController.class.getName(), true));
            dataRegistry.put(new TypedParam(DataKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, false, 5, SdkController.class.getName(), true));

            // DailyFirstOpen restore => firstOpenId: null
            String prevDate = dataRegistry.getString(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, (String)null);
            // The first-open id is cleared only when no previous daily first-open date is stored;
            // otherwise it is kept.
            if (CommonUtils.isNullOrEmpty(prevDate))
                dataRegistry.put(new TypedParam(DataKey.STRING_LAST_FIRSTOPEN_ID, null, 5, SdkController.class.getName(), true));

            // Any exception from the restart is logged so that disableSdk itself returns normally.
            try { onRestartCompleted(); } catch (Exception e) { AbxLog.e(e, true); }
        }
    }

    /**
     * Releases at most one waiting item per call: pendingResume first, then the head of
     * commandQueue, and retryQueue only when commandQueue is empty. For example, with queue
     * [LOG_EVENT, SAVE_USER_PROPERTY] and resumed false, nothing is released, because the event at
     * the head blocks the property save behind it.
     */
    public synchronized void processQueue() {
        if (isInstallReferrerCompleted() == false) {
            AbxLog.d("installReferrer is not completed", true);
            return;
        }
        if (initialized == false) {
            AbxLog.d("initialize is not completed", true);
            return;
        }

        if (CommonUtils.notNull(pendingResume)) {
            // resumed is set before the task runs, so commands submitted meanwhile go straight to
            // the executor, and a session-bound queue head can be released later in this same
            // call.
            resumed = true;
            CommandTask pendingTask = this.pendingResume;
            this.pendingResume = null;
            submitTask(executor, pendingTask);
        }

        if (CommonUtils.isNull(commandQueue)) {
            AbxLog.d("etcQueue is null", true);
            return;
        }
        if (commandQueue.isEmpty() == false) {
            CommandTask task = commandQueue.peek();
            if (task != null) {
                // These commands need a resumed session; any other head is released even while not
                // resumed.
                if (Command.LOGIN.equals(task.data.command) ||
                        Command.LOGOUT.equals(task.data.command) ||
                        Command.LOG_EVENT.equals(task.data.command) ||
                        Command.LOG_SAME_EVENT_WITH_PAGING.equals(task.data.command) ||
                        Command.ON_PAUSE.equals(task.data.command) ||
                        Command.DEEPLINK.equals(task.data.command) ||
                        Command.DEEPLINK_WITH_INTENT.equals(task.data.command)) {

                    CommandTask logEventTask = task;

                    if (Command.LOG_EVENT.equals(task.data.command)) {
                        TrackedEvent event = (TrackedEvent) task.data.args[0];
                        // event identity 생성 로직은 event data 제출시에만 제공하도록 합니다.
                        if (event.eventId == null &&
                                event.createdAt == null) {
                            long now = System.currentTimeMillis();

                            String eventIdentity = CommonUtils.randomUUIDWithCurrentTime(now);
                            String eventCreatedAt = CommonUtils.getCurrentUTCInDBFormat(now);

                            event.eventId = eventIdentity;
                            event.createdAt = eventCreatedAt;

                            Object[] changedArgs = {event};
                            // The new task wraps the same event object, which now carries the
                            // stamped fields.
                            logEventTask = new CommandTask(Command.LOG_EVENT, changedArgs);
                        }
                    }

                    // 이벤트 같은 경우는 세션이 만들어 지지 않은 상태에서는 실행될 수 없음.
                    if (resumed == false) {
                        AbxLog.d("onResume is not completed", true);
                        // Returns without polling, so the head stays in place and is retried on
                        // the next trigger.
                        return;
                    }

                    // The head is removed only at the moment it is handed to the executor.
                    commandQueue.poll();
                    submitTask(executor, logEventTask);
                    return;

                } else {
                    commandQueue.poll();
                    submitTask(executor, task);
                    return;
                }
            }
        }

        if (retryQueue.isEmpty() == false) {
            // Retries are replayed one per call, each through submitTask, which triggers the next
            // processQueue step.
            CommandData data = retryQueue.poll();
            if (data != null) {
                submitTask(executor, new CommandTask(data.command, data.args));
                return;
            }
        }
    }
}
