/*
 * Queues SDK commands on an executor and runs each against whatever SdkConfiguration is currently
 * held in abxContext, so the active configuration decides how a command behaves. Public entry
 * points wrap their arguments in a CommandRunnable and pass it to submit. submit holds most
 * commands back until an INITIALIZE and then an ON_RESUME have both been seen, keeping early
 * resumes in resumeQueue and everything else in pendingQueue. Configuration swaps go through
 * changeABXContext and disableSDK, which also hand the new configuration to the ComponentLocator.
 * Listeners on the DataRegistry disable the SDK when the pause or all-stop value becomes 1.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentLocator;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.Logger;
import io.selvedex.sdk.core.component.ComponentFactory;
import io.selvedex.sdk.core.data.ConfigKeys;
import io.selvedex.sdk.core.data.DataUnit;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.domain.DomainService;
import io.selvedex.sdk.domain.exception.NotInitializedException;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DrState;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.EvaluationInput;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.UserProperties;
import io.selvedex.sdk.domain.task.EndSessionTask;
import io.selvedex.sdk.domain.task.ShutdownTask;
import io.selvedex.sdk.utils.SdkUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A single process-wide instance is reached through getInstance. As an IObserver it turns each
 * notification into a LOG_EVENT command.
 */
public final class Controller implements IObserver {

    Logger logger;

    /**
     * Commands read this field when they run, not when they are submitted, so a swap here also
     * changes how already queued commands are handled.
     */
    SdkConfiguration abxContext;

    /**
     * submit replaces a shut-down executor with a new single-thread one, so callers never submit
     * to a terminated executor.
     */
    ExecutorService executor;

    /**
     * Holds ON_RESUME commands that arrive before the controller is ready. submit releases only
     * the head entry when it sets ready.
     */
    Queue<CommandRunnable> resumeQueue;

    /**
     * Holds every other early command except INITIALIZE, and is drained in FIFO order once ready
     * becomes true.
     */
    Queue<CommandRunnable> pendingQueue;

    /**
     * Receives each configuration installed by changeABXContext, and supplies the session manager
     * and the Context used on restart.
     */
    ComponentLocator abxContextManager;

    /**
     * Holds config values read by the listeners, the GDPR and pause checks, and the stored app key
     * and secret key used to reinitialize.
     */
    DataRegistry configStore;
    DomainService domainService;

    /**
     * Set as soon as INITIALIZE is handed to the executor, before initialization has actually
     * finished.
     */
    private boolean initialized = false;
    /**
     * Becomes true when the first ON_RESUME after initialization is submitted. After that, submit
     * sends each command straight to the executor.
     */
    private boolean ready = false;
    /**
     * Rejects a second restart request while one is pending. It is cleared in the restart result's
     * onComplete.
     */
    private boolean restartInProgress = false;
    /**
     * Rejects a second delete request while one is pending. It is cleared in the delete result's
     * onComplete.
     */
    private boolean deleteInProgress = false;

    /**
     * The only instance is created by InstanceHolder, which the JVM initializes once, on the first
     * getInstance call.
     */
    private Controller() {
    }

    public static Controller getInstance() {
        return Controller.InstanceHolder.instance;
    }


    /**
     * Listener callbacks are set to run on a background thread before the listeners are added.
     * Values other than 1 are ignored. A value that is not a long raises DataTypeException, which
     * is logged with its stack trace.
     */
    final void registerListeners() {
        configStore.runOnBackgroundThread = true;
        // On pause, the session is ended first, while the current configuration is still
        // installed, and then the SDK is disabled.
        configStore.addListener(ConfigKeys.LONG_S3_CONFIG_SELVEDEX_PAUSE, ((key, value) -> {
            try {
                if (value.getLong() == 1) {
                    new EndSessionTask(domainService).execute();
                    disableSDK("Selvedex Pause");
                }
            } catch (DataUnit.DataTypeException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        }));
        // All-stop disables the SDK without ending the session first.
        configStore.addListener(ConfigKeys.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, ((key, value) -> {
            try {
                if (value.getLong() == 1) disableSDK("Selvedex All Stop");
            } catch (DataUnit.DataTypeException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        }));
    }

    /**
     * The swap happens directly on the calling thread. It does not go through the
     * CHANGE_ABX_CONTEXT command. newContext must be non-null, because its class is read.
     */
    public final void changeABXContext(final SdkConfiguration newContext) {
        if (this.abxContext == null || this.abxContextManager == null) {
            AbxLog.d("controller.changeABXContext is called before controller.startcontroller", true);
        } else if (this.abxContext.getClass() == newContext.getClass()) {
            AbxLog.d("Same ABXContext! : " + this.abxContext.getClass().getName() + ", Cannot change ABXContext!", true);
        } else {
            this.abxContext = newContext;
            this.abxContextManager.setConfiguration(newContext);
        }
    }

    /**
     * Only enqueues the work. The configuration's initialize runs later on the executor.
     */
    public final void initialize(final Context context, final String appKey, final String secretKey) {
        this.submit(Controller.Action.INITIALIZE, context, appKey, secretKey);
    }

    public final void saveUserProperty(EvaluationInput input) {
        this.submit(Controller.Action.SAVE_USER_PROPERTY, input);
    }

    public final void saveUserPropertyWithoutEvent(EvaluationInput input) {
        this.submit(Controller.Action.SAVE_USER_PROPERTY_WITHOUT_EVENT, input);
    }

    public final void logEvent(Event event) {
        this.submit(Controller.Action.LOG_EVENT, event);
    }

    public final void onResume(final Activity activity) {
        ((ComponentFactory) null).defaultDebugHolder().activityResumed.getAndSet(true);
        // ON_RESUME may sit in resumeQueue, but the domain service is told about the resume right
        // away on the caller's thread.
        submit(Action.ON_RESUME, activity);
        if (domainService != null) domainService.onActivityResumed(activity);
    }

    public final void forgetMe() {
        submit(Action.GDPR_FORGET_ME);
    }

    public final void putDataRegistry(final DataUnit dataUnit) {
        submit(Action.PUT_DATA_REGISTRY, dataUnit);
    }

    /**
     * Fails with an explicit NullPointerException if the registry has not been assigned yet.
     */
    public final DataRegistry getConfigStore() throws NullPointerException {
        if (this.configStore == null) throw new NullPointerException();
        return this.configStore;
    }

    /**
     * Returns an empty UserProperties with a null first argument when the locator is missing or
     * any exception is thrown, instead of propagating the error.
     */
    public final UserProperties getCurrentUserPropertyModel() {
        try {
            if (abxContextManager == null) {
                AbxLog.d("controller.getCurrentUserPropertyModel is called before controller.startcontroller", true);
                return new UserProperties(null, new HashMap<>());
            }
            return abxContextManager.getSessionManager().getUserProperties();

        } catch (final Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
        return new UserProperties(null, new HashMap<>());
    }

    /**
     * Runs synchronously on the caller's thread, not through the executor, and does nothing when
     * domainService is absent.
     */
    public final void setPushToken(String value) {
        if (this.domainService != null) {
            this.domainService.setUserId(value);
        }
    }

    // Commands other than INITIALIZE are held back until the first resume after initialization;
    // a few actions may run as soon as the SDK is initialized.
    final void submit(Action action, Object... args) {
        // Without these fields the command is dropped after logging. Nothing is kept for later.
        if (executor == null || pendingQueue == null || resumeQueue == null) {
            AbxLog.d("controller.submit is called before controller.startcontroller", true);
            return;
        }

        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        // Once INITIALIZE has been submitted, these four actions skip the resume gate.
        // RUN_IN_BACKGROUND_IN_ORDER is not among them, so it still waits for ready.
        if (initialized && action == Action.RUN_IN_BACKGROUND_WITHOUT_ORDER) {
            executor.submit(new CommandRunnable(action, args));
        } else if (initialized && action == Action.RESTART_SDK) {
            executor.submit(new CommandRunnable(action, args));
        } else if (initialized && action == Action.DELETE_USER_DATA_AND_STOP_SDK) {
            executor.submit(new CommandRunnable(action, args));
        } else if (initialized && action == Action.INSERT_PUSH_DATA) {
            executor.submit(new CommandRunnable(action, args));
        } else if (ready) {
            executor.submit(new CommandRunnable(action, args));
        } else {
            // A second INITIALIZE that arrives before ready also goes straight to the executor,
            // because this branch does not check initialized.
            if (action == Action.INITIALIZE) {
                executor.submit(new CommandRunnable(action, args));
                initialized = true;
            } else if (action == Action.ON_RESUME) {
                resumeQueue.offer(new CommandRunnable(action, args));
            } else {
                pendingQueue.offer(new CommandRunnable(action, args));
            }
            // Example: logEvent, onResume and initialize called in that order. LOG_EVENT goes to
            // pendingQueue, and ON_RESUME goes to resumeQueue. INITIALIZE is submitted and sets
            // initialized, then the resume is submitted and sets ready, and then LOG_EVENT is
            // drained. The executor receives INITIALIZE, ON_RESUME, LOG_EVENT.
            if (initialized && !resumeQueue.isEmpty() && !ready) {
                executor.submit(resumeQueue.poll());
                ready = true;
            }
            // Draining happens only after the resume command is submitted, so pending commands are
            // queued behind it.
            if (ready) {
                while (!pendingQueue.isEmpty()) {
                    executor.submit(pendingQueue.poll());
                }
            }
        }
    }

    /**
     * The configuration is swapped to a disabled one carrying the reason, and then the locator is
     * released. If the SDK is already disabled, the swap is refused but release still runs.
     */
    public final void disableSDK(final String reason) {
        if (abxContextManager == null || domainService == null) {
            AbxLog.d("controller.disableSDK is called before controller.startcontroller", true);
        } else {
            this.changeABXContext(new DisabledSdkConfiguration(reason, domainService));
            this.abxContextManager.release();
        }
    }

    /**
     * The argument is cast to Event, so any other type throws ClassCastException on the notifying
     * thread.
     */
    @Override
    public final void update(Object arg) {
        this.logEvent((Event) arg);
    }

    static final class InstanceHolder {
        private static final Controller instance = new Controller();
    }

    /**
     * Apart from INITIALIZE, ON_RESUME and the four early actions checked in submit, each action
     * waits in pendingQueue until ready.
     */
    enum Action {
        CHANGE_ABX_CONTEXT,
        INITIALIZE,
        SAVE_USER_PROPERTY,
        SAVE_USER_PROPERTY_WITHOUT_EVENT,
        LOG_EVENT,
        LOG_SAME_EVENT_WITH_PAGING,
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
        CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB
    }

    /**
     * Arguments are positional, and their types and order are defined only by the casts in
     * CommandRunnable.run. A wrong type or a short array throws there and is logged by the outer
     * catch.
     */
    static final class CommandEnvelope {
        Action action;
        Object[] args;

        CommandEnvelope(Action action, Object... args) {
            this.action = action;
            this.args = args;
        }
    }

    /**
     * This is a non-static inner class, so each run reads the controller's current fields through
     * Controller.this.
     */
    final class CommandRunnable implements Runnable {

        private CommandEnvelope envelope;

        CommandRunnable(Action action, Object... args) {
            envelope = new CommandEnvelope(action, args);
        }

        @Override
        public final void run() {
            try {
                if (envelope == null) {
                    outerController().abxContext.flush();
                    return;
                }
                try {
                    CommandEnvelope envelope = this.envelope;
                    final CommandRunnable self = this;
                    switch (envelope.action) {
                        case CHANGE_ABX_CONTEXT: {
                            SdkConfiguration configuration = (SdkConfiguration) envelope.args[0];
                            // This sets the field on the executor thread without updating
                            // abxContextManager, unlike changeABXContext.
                            self.outerController().abxContext = configuration;
                            break;
                        }
                        case INITIALIZE: {
                            final Context context = (Context) envelope.args[0];
                            final String appKey = (String) envelope.args[1];
                            final String secretKey = (String) envelope.args[2];
                            // On success the controller switches to LifecycleHandler. On failure
                            // the SDK is disabled, with the error message as the reason.
                            outerController().abxContext.initialize(context, appKey, secretKey)
                                    .onSuccess(message -> {
                                        Controller.this.changeABXContext(new LifecycleHandler(outerController().abxContextManager, outerController().domainService));
                                        AbxLog.d(message, true);
                                    })
                                    .onFailure(error -> {
                                        outerController().disableSDK(error.getMessage());
                                        AbxLog.w(error.getMessage(), true);
                                    });
                            break;
                        }
                        case SAVE_USER_PROPERTY: {
                            EvaluationInput input = (EvaluationInput) envelope.args[0];
                            outerController().abxContext.saveUserProperty(input);
                            break;
                        }
                        case SAVE_USER_PROPERTY_WITHOUT_EVENT: {
                            EvaluationInput input = (EvaluationInput) envelope.args[0];
                            outerController().abxContext.registerHandler(input);
                            break;
                        }
                        case LOG_EVENT: {
                            Event event = (Event) envelope.args[0];
                            outerController().abxContext.setConfig(event);
                            break;
                        }
                        case LOG_SAME_EVENT_WITH_PAGING: {
                            String eventName = (String) envelope.args[0];
                            List params = (List) envelope.args[1];
                            outerController().abxContext.sendEvents(eventName, params);
                            break;
                        }
                        case ON_RESUME: {
                            Activity activity = (Activity) envelope.args[0];
                            outerController().abxContext.onResume(activity);
                            break;
                        }
                        case ON_PAUSE:
                            outerController().abxContext.onPause();
                            break;
                        case DEEPLINK: {
                            Activity activity = (Activity) envelope.args[0];
                            outerController().abxContext.onStop(activity);
                            break;
                        }
                        case DEEPLINK_WITH_INTENT: {
                            Intent activity = (Intent) envelope.args[0];
                            outerController().abxContext.handleDeeplink(activity);
                            break;
                        }
                        case GDPR_FORGET_ME: {
                            // When the forget-me check returns false, the SDK shuts down and is
                            // disabled. When it returns true, the same happens unless the
                            // forget-me sync flag is already set.
                            if (!SdkUtils.handleGdprForgetMe(outerController().configStore, () -> {
                            })) {
                                new ShutdownTask(outerController().domainService).execute();
                                outerController().disableSDK("GDPR FORGET ME");
                            } else {
                                AbxLog.i("Set GDPR Sync set:: " + SdkUtils.isGdprForgetMeSynced(outerController().configStore), true);
                                if (SdkUtils.isGdprForgetMeSynced(outerController().configStore)) {
                                    AbxLog.i("Set GDPR is already set the 'true'", true);
                                    // Returning here skips the flush that runs after the switch.
                                    return;
                                }
                                new ShutdownTask(outerController().domainService).execute();
                                outerController().disableSDK("GDPR FORGET ME");
                            }
                            break;
                        }
                        case PUT_DATA_REGISTRY: {
                            DataUnit unit = (DataUnit) envelope.args[0];
                            outerController().abxContext.handleNotification(unit);
                            break;
                        }
                        // Both actions run the Runnable on the executor thread. They differ only
                        // in how submit routes them.
                        case RUN_IN_BACKGROUND_IN_ORDER:
                        case RUN_IN_BACKGROUND_WITHOUT_ORDER:
                            ((Runnable) envelope.args[0]).run();
                            break;
                        case DELETE_USER_DATA_AND_STOP_SDK: {
                            // The arguments are an identifier, an optional success callback and an
                            // optional failure callback.
                            String arg1 = (String) envelope.args[0];
                            final Runnable arg2 = (Runnable) envelope.args[1];
                            final Runnable arg3 = (Runnable) envelope.args[2];
                            // If the pause check or the forget-me check holds, only the failure
                            // callback runs and no deletion is attempted. forgetMe is passed as
                            // the forget-me callback.
                            if (SdkUtils.isS3SelvedexPaused(outerController().configStore)
                                    || SdkUtils.handleGdprForgetMe(outerController().configStore, () -> outerController().forgetMe())
                            ) {
                                if (arg3 != null) arg3.run();
                                AbxLog.d("deleteUserDataAndStopSDK is failed due to (gdpr || pause || stop)", false);
                                return;
                            }
                            SdkUtils.logSdkStoppedState(outerController().configStore);
                            // An already synced delete reports success without calling the API and
                            // without disabling the SDK.
                            if (SdkUtils.getDrState(outerController().configStore) == DrState.DELETE_SYNCED) {
                                AbxLog.d("Delete user data already synced!", true);
                                if (arg2 != null) arg2.run();
                                return;
                            }
                            // A duplicate request returns without running either callback.
                            if (outerController().deleteInProgress) {
                                AbxLog.d("Delete API is already processing!", true);
                                return;
                            }
                            outerController().deleteInProgress = true;
                            // In onComplete the in-progress flag is cleared before the SDK is
                            // disabled as stopped.
                            outerController().abxContext.deleteUserData(arg1)
                                    .onSuccess(ign -> {
                                        if (arg2 != null) arg2.run();
                                    })
                                    .onFailure(err -> {
                                        if (arg3 != null) arg3.run();
                                    })
                                    .onComplete(() -> {
                                        outerController().deleteInProgress = false;
                                        outerController().disableSDK("SDK STOPPED");
                                    });
                            break;
                        }
                        case RESTART_SDK: {
                            // The arguments follow the same layout as
                            // DELETE_USER_DATA_AND_STOP_SDK: an identifier, then optional success
                            // and failure callbacks.
                            String arg1 = (String) envelope.args[0];
                            final Runnable arg2 = (Runnable) envelope.args[1];
                            final Runnable arg3 = (Runnable) envelope.args[2];
                            if (SdkUtils.isS3SelvedexPaused(outerController().configStore)
                                    || SdkUtils.handleGdprForgetMe(outerController().configStore, () -> outerController().forgetMe())
                            ) {
                                if (arg3 != null) arg3.run();
                                AbxLog.d("restartSDK is failed due to (gdpr || pause || stop)", false);
                                return;
                            }
                            SdkUtils.logSdkStoppedState(outerController().configStore);
                            if (SdkUtils.getDrState(outerController().configStore) == DrState.RESTART_SYNCED) {
                                AbxLog.d("Restart already synced!", true);
                                if (arg2 != null) arg2.run();
                                return;
                            }
                            // A duplicate request returns without running either callback.
                            if (outerController().restartInProgress) {
                                AbxLog.d("InitRestart API is already processing!", true);
                                return;
                            }
                            outerController().restartInProgress = true;
                            Result<Empty> rest = outerController().abxContext.restartSDK(arg1)
                                    .onSuccess(ign -> {
                                        if (arg2 != null) arg2.run();
                                    })
                                    .onFailure(err -> {
                                        if (arg3 != null) arg3.run();
                                    });
                            // After the in-progress flag is cleared, reinitialization happens only
                            // if the active configuration is a DisabledSdkConfiguration. Any other
                            // configuration is left as it is.
                            rest.onComplete(() -> {
                                outerController().restartInProgress = false;
                                if (outerController().abxContext == null || outerController().abxContextManager == null || outerController().configStore == null) {
                                    AbxLog.d("controller.onRestartCompleted is called before controller.startcontroller", true);
                                    return;
                                }
                                if (outerController().abxContext instanceof DisabledSdkConfiguration) {
                                    // The SDK moves to InitializingSdkConfiguration and then
                                    // resubmits initialize with the stored keys. If the locator
                                    // cannot supply a Context, it passes a null Context.
                                    outerController().changeABXContext(new InitializingSdkConfiguration(outerController().abxContextManager, outerController().domainService));
                                    Context context;
                                    try {
                                        context = outerController().abxContextManager.getContext();
                                    } catch (ComponentLocator.ComponentException e) {
                                        AbxLog.d(Arrays.toString(e.getStackTrace()), true);
                                        context = null;
                                    }
                                    outerController().initialize(context
                                            , outerController().configStore.getString(ConfigKeys.STRING_APPKEY, null)
                                            , outerController().configStore.getString(ConfigKeys.STRING_SECRETKEY, null));
                                    ((ComponentFactory) null).defaultDebugHolder().sdkStopped.getAndSet(false);
                                    // The null Activity reaches ON_RESUME and the domain service's
                                    // resume callback, which lets a waiting command queue drain.
                                    outerController().onResume(null);
                                }
                            });
                            break;
                        }
                        case FETCH_ACTION_HISTORY_FROM_SERVER: {
                            // The arguments are a user id, an id type, a list of action ids and
                            // the Completion that receives the result.
                            String userId = (String) envelope.args[0];
                            ActionHistoryIdType actionHistoryIdType = (ActionHistoryIdType) envelope.args[1];
                            List actionIds = (List) envelope.args[2];
                            Completion result = (Completion) envelope.args[3];
                            outerController().abxContext.fetchActionHistoryFromServer(userId, actionHistoryIdType, actionIds, result);
                            break;
                        }
                        case INSERT_PUSH_DATA: {
                            String userId = (String) envelope.args[0];
                            outerController().abxContext.setUserId(userId);
                            break;
                        }
                        case GET_ACTION_HISTORY: {
                            // The (int) casts unbox through Integer, so passing a Long here throws
                            // ClassCastException.
                            int count = (int) envelope.args[0];
                            int offset = (int) envelope.args[1];
                            List<String> actionNames = (List<String>) envelope.args[2];
                            Completion result = (Completion) envelope.args[3];
                            outerController().abxContext.getActionHistory(count, offset, actionNames, result);
                            break;
                        }
                        case GET_ALL_ACTION_HISTORY: {
                            List<String> actionNames = (List<String>) envelope.args[0];
                            Completion result = (Completion) envelope.args[1];
                            outerController().abxContext.getAllActionHistory(actionNames, result);
                            break;
                        }
                        case DELETE_ACTION_HISTORY: {
                            String userId = (String) envelope.args[0];
                            String userToken = (String) envelope.args[1];
                            // The (long) cast unboxes through Long, so an Integer timestamp throws
                            // ClassCastException.
                            long timestamp = (long) envelope.args[2];
                            Completion result = (Completion) envelope.args[3];
                            outerController().abxContext.deleteActionHistory(userId, userToken, timestamp, result);
                            break;
                        }
                        case DELETE_ALL_ACTION_HISTORY: {
                            String userId = (String) envelope.args[0];
                            ActionHistoryIdType actionHistoryIdType = (ActionHistoryIdType) envelope.args[1];
                            Completion result = (Completion) envelope.args[2];
                            outerController().abxContext.deleteAllActionHistory(userId, actionHistoryIdType, result);
                            break;
                        }
                        case CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB: {
                            Completion result = (Completion) envelope.args[0];
                            outerController().abxContext.clearSyncedActionHistoryInLocalDB(result);
                            break;
                        }
                        case CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB: {
                            outerController().abxContext.shutdown();
                            break;
                        }
                        // Every current Action has a case, so this is reached only by a constant
                        // added without one. The outer catch logs it.
                        default:
                            throw new IllegalStateException("Unexpected value: " + envelope.action);
                    }
                    // Runs after each dispatched command, except for the cases that return early.
                    outerController().abxContext.flush();
                } catch (NotInitializedException notInitialized) {
                    AbxLog.w(envelope.action + "\n"
                            + String.format("초기화전에 호출되었습니다. 하지만 초기화 이후 안전하게 처리됩니다. 메시지 : %s"
                            , notInitialized.toString()), true);
                }
            } catch (Exception e) {
                // The action name and the exception are logged, followed by the stack trace. The
                // command is not retried.
                AbxLog.e(String.format("메시지를 처리하는 도중 에러가 발생했습니다. 해당 메시지는 무시합니다. 메시지 : %s, 에러내용 : %s"
                        , envelope.action.toString(), e.toString()), true);
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        }

        /**
         * Gives the lambdas and the switch cases a named path to the enclosing controller.
         */
        private Controller outerController() {
            return Controller.this;
        }
    }
}
