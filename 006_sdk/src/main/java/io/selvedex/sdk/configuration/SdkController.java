/*
 * Routes SDK calls and observed events through a command pipeline. Each call becomes a
 * CommandTask. submit() either holds the task in a queue or hands it to the executor, and dispatch
 * forwards it to whatever AbxContext is current when the task runs. Most commands wait until
 * INITIALIZE has been submitted and an ON_RESUME has arrived. The first resume task is then sent,
 * the held commands follow it, and later commands go straight through. The abxContext field,
 * mirrored in the ComponentContainer, sets behaviour: a successful initialize installs
 * InitializedContext, disableSdk installs StoppedContext and stops components, and a completed
 * restart revives a stopped SDK.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentContainer;
import io.selvedex.sdk.component.ComponentProvider;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.context.AbxContext;
import io.selvedex.sdk.context.ActiveContext;
import io.selvedex.sdk.context.InitializedContext;
import io.selvedex.sdk.context.StoppedContext;
import io.selvedex.sdk.event.EventScheduler;
import io.selvedex.sdk.event.ReferrerCallback;
import io.selvedex.sdk.event.Stoppable;
import io.selvedex.sdk.core.StoppableRegistry;
import io.selvedex.sdk.data.StorageCommand;
import io.selvedex.sdk.data.StorageKey;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessageFetchMode;
import io.selvedex.sdk.domain.model.InitStatus;
import io.selvedex.sdk.domain.model.UserProperty;
import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.exception.SdkException;
import io.selvedex.sdk.logging.Logger;
import io.selvedex.sdk.pause.PauseHandler;
import io.selvedex.sdk.state.StateUtils;
import io.selvedex.sdk.storage.Storage;
import io.selvedex.sdk.storage.StorageListener;
import io.selvedex.sdk.util.AppFlags;
import io.selvedex.sdk.util.VersionComparator;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives events as an IObserver and forwards them as LOG_EVENT commands. The four fields
 * executor, commandQueue, resumeQueue and dataRegistry must be assigned before use: submit drops
 * commands while the first three are null.
 */
public class SdkController implements IObserver {
    /**
     * Current state object that every dispatched command is delegated to. Replacing it changes how
     * all later tasks behave, including tasks already queued.
     */
    public AbxContext abxContext;
    public ComponentProvider component;
    public Logger logger;
    /**
     * Runs CommandTasks. It is replaced in submit by a new single-thread executor once it has been
     * shut down.
     */
    public ExecutorService executor;
    /**
     * Holds commands submitted before draining starts. It is emptied into the executor right after
     * the first resume task is sent.
     */
    public Queue<CommandTask> commandQueue;
    /**
     * Holds ON_RESUME tasks submitted before draining. Only the oldest one is polled, when
     * draining starts.
     */
    public Queue<CommandTask> resumeQueue;
    public Storage dataRegistry;
    /**
     * Becomes true as soon as an INITIALIZE command is submitted, not when initialization
     * succeeds.
     */
    public boolean initialized = false;
    /**
     * Once true, submit sends every command straight to the executor.
     */
    public boolean drainingQueue = false;
    public ReferrerCallback helper;
    /**
     * Guards RESTART_SDK against a second concurrent restart. It is cleared in onRestartCompleted.
     */
    public boolean restarting = false;
    /**
     * Guards DELETE_USER_DATA_AND_STOP_SDK against a second concurrent deletion. It is cleared
     * when the deletion completes.
     */
    public boolean deleting = false;

    /**
     * The instance is created when InstanceHolder is first touched, and JVM class initialization
     * makes that happen once.
     */
    public static class InstanceHolder {
        public static final SdkController instance = new SdkController();
    }

    /**
     * newContext must not be null, because getClass is called on it. Both the controller field and
     * the container field are updated, so components that read the container see the same state.
     */
    public void changeAbxContext(AbxContext newContext) {
        if(abxContext == null || component == null){
            AbxLog.d("controller.changeABXContext is called before controller.startcontroller", true);
            return;
        }
        // Only the class is compared. If disableSdk runs while the SDK is already stopped, the
        // first StoppedContext and its message are kept.
        if (abxContext.getClass() == newContext.getClass()) {
            AbxLog.d("Same ABXContext! : " + abxContext.getClass().getName() + ", Cannot change ABXContext!", true);
            return;
        }
        this.abxContext = newContext;
        ((ComponentContainer)this.component).abxContext = newContext;
    }

    /**
     * The Android context and both keys travel as command arguments. dispatch reads them back by
     * position 0, 1 and 2.
     */
    public void initialize(Context context, String appKey, String secretKey){
        submit(CommandType.INITIALIZE, context, appKey, secretKey);
    }

    public void logEvent(EventRecord event){
        submit(CommandType.LOG_EVENT, event);
    }

    public void onResume(Activity activity){
        // The resumed flag is set on the caller's thread before the command is queued, so it is
        // already set even while ON_RESUME waits in resumeQueue.
        AppFlags.InstanceHolder.instance.resumed.getAndSet(true);

        submit(CommandType.ON_RESUME, activity);

        // The logger is notified immediately on the caller's thread rather than through the
        // command pipeline.
        if(logger != null){
            logger.onResume(activity);
        }
    }

    public void forgetMe() {
        submit(CommandType.GDPR_FORGET_ME);
    }

    public void putDataRegistry(StorageCommand command){
        submit(CommandType.PUT_DATA_REGISTRY, command);
    }

    /**
     * Throws NullPointerException instead of returning null while the registry has not been
     * assigned.
     */
    public Storage getDataRegistry()throws NullPointerException{
        Objects.requireNonNull(dataRegistry);
        return dataRegistry;
    }

    public void logMessage(String tag, String message){
        if(logger != null){
            logger.log(tag + ":" + message);
        }
    }

    /**
     * Requires both component and logger. Otherwise it only logs and leaves the SDK running.
     */
    public void disableSdk(String message){
        if(component == null || logger == null){
            AbxLog.d("controller.disableSDK is called before controller.startcontroller", true);
            return;
        }else{
            this.changeAbxContext(new StoppedContext(message, logger));

            // stop every registered component and release the container's references
            ComponentContainer container = (ComponentContainer) component;
            // Each non-null entry in the shared StoppableRegistry is stopped, whether or not it
            // belongs to this container.
            for (Stoppable stoppable : StoppableRegistry.InstanceHolder.instance.stoppables) {
                if (stoppable != null) {
                    stoppable.stop();
                }
            }
            // Nulling these references leaves StoppedContext as the only path for later commands.
            // Anything that still reads these container fields gets null.
            container.eventSender = null;
            container.sessionManager = null;
            container.userPropertyManager = null;
            container.deeplinkHandler = null;
            container.actionHistoryRepository = null;
            container.inAppMessageManager = null;
            container.pushManager = null;
            // Clearing the scheduler's observers stops further event notifications, including any
            // that would reach update().
            EventScheduler.InstanceHolder.instance.observers.clear();
        }
    }

    @Override
    public void update(Object object) {
        // The cast throws ClassCastException on the notifying thread if anything other than an
        // EventRecord is passed.
        EventRecord event = (EventRecord) object;
        submit(CommandType.LOG_EVENT, event);
    }

    /**
     * Each constant has a matching case in dispatch, which fixes the number, order and type of
     * arguments that submit must be given.
     */
    public enum CommandType {
        CHANGE_ABX_CONTEXT,
        INITIALIZE,
        SAVE_USER_PROPERTY,
        SAVE_USER_PROPERTY_WITHOUT_EVENT,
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
        OPEN_IN_APP_MESSAGE,
        DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS,
    }

    /**
     * args is stored exactly as passed. dispatch casts by position, so a wrong order or type fails
     * only when the task runs.
     */
    public static class Command{
        public CommandType type;
        public Object[] args;

        public Command(CommandType type, Object... args){
            this.type = type;
            this.args = args;
        }
    }

    /**
     * An inner class, so run and dispatch read the controller's abxContext, dataRegistry and flags
     * at execution time, not at submit time.
     */
    public class CommandTask implements Runnable {
        public Command command;

        public CommandTask(CommandType type, Object... args){
            this.command = new Command(type, args);
        }

        /**
         * Called from the restart completion callback whether the restart succeeded or failed.
         */
        public static void onRestartCompleted(SdkController controller) {

            // The restart guard is released first, so even the early return below leaves a new
            // restart possible.
            controller.setRestarting(false);

            if(controller.abxContext == null || controller.component == null || controller.dataRegistry == null){
                AbxLog.d("controller.onRestartCompleted is called before controller.startcontroller", true);
                return;
            }

            // Only a stopped SDK is revived. If the SDK was not stopped, nothing beyond clearing
            // the restart flag happens.
            if(controller.abxContext instanceof StoppedContext){
                controller.changeAbxContext(new ActiveContext(controller.component, controller.logger));

                Context context = null;
                try {
                    // If the container cannot supply the Android context, context stays null and
                    // initialize is still submitted with null.
                    context = ((ComponentContainer)(controller.component)).getContext();
                } catch (ComponentProvider.ComponentException e) {
                    AbxLog.d(Arrays.toString(e.getStackTrace()), true);
                }
                // The app key and secret key come from storage and are null when they were never
                // stored. Because initialized is already true, this INITIALIZE is usually sent
                // straight to the executor.
                controller.initialize(context,controller.dataRegistry.getString(StorageKey.STRING_APPKEY, null), controller.dataRegistry.getString(StorageKey.STRING_SECRETKEY, null));
                AppFlags.InstanceHolder.instance.restarted.getAndSet(false);
                // A null activity is passed, so both the ON_RESUME command and logger.onResume
                // receive null.
                controller.onResume(null);
            }
        }

        /**
         * finishCommand is reached only when a command is null or a dispatch case ends with break.
         * An early return in the GDPR, delete or restart cases, or any exception, skips it.
         */
        @Override
        public void run() {
            try{
                if(command == null){
                    abxContext.finishCommand();
                    return;
                }
                try {
                    dispatch(command);
                } catch (SdkException ex) {
                    AbxLog.w(command.type + "\n" + String.format("초기화전에 호출되었습니다. 하지만 초기화 이후 안전하게 처리됩니다. 메시지 : %s", ex.toString()), true);
                }
            } catch (Exception e) {
                AbxLog.e(String.format("메시지를 처리하는 도중 에러가 발생했습니다. 해당 메시지는 무시합니다. 메시지 : %s, 에러내용 : %s", command.type.toString(), e.toString()), true);
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        }

        public final void dispatch(Command command) {

            switch (command.type) {
                case CHANGE_ABX_CONTEXT:
                    // Only the controller's field is assigned here. Unlike changeAbxContext, the
                    // container's abxContext is not touched and no same-class check is made.
                    abxContext = (AbxContext) command.args[0];
                    break;
                case INITIALIZE: {
                    Context context = (Context) command.args[0];
                    String appkey = (String)command.args[1];
                    String secretkey = (String)command.args[2];

                    // Success swaps in InitializedContext. Failure stops the whole SDK through
                    // disableSdk, using the failure message.
                    abxContext.initialize(context, appkey, secretkey)
                            .onSuccess(s -> {
                                changeAbxContext(new InitializedContext(component, logger));
                                AbxLog.d(s, true);
                            })
                            .onFailure(t -> {
                                disableSdk(t.getMessage());
                                AbxLog.w(t.getMessage(), true);
                            });

                    break;
                }
                case SAVE_USER_PROPERTY: {
                    UserProperty userPropertyData = (UserProperty) command.args[0];
                    abxContext.saveUserProperty(userPropertyData);
                    break;
                }
                case SAVE_USER_PROPERTY_WITHOUT_EVENT: {
                    UserProperty userPropertyData = (UserProperty) command.args[0];
                    abxContext.saveUserPropertyWithoutEvent(userPropertyData);
                    break;
                }
                case LOG_EVENT: {
                    EventRecord event = (EventRecord) command.args[0];
                    abxContext.logEvent(event);
                    break;
                }
                case LOG_SAME_EVENT_WITH_PAGING: {
                    String eventName = (String) command.args[0];
                    List paramsMapArray = (List) command.args[1];
                    abxContext.logSameEventWithPaging(eventName, paramsMapArray);
                    break;
                }
                case FLUSH_ALL_EVENTS: {
                    Completion callback = (Completion) command.args[0];
                    abxContext.flushAllEvents(callback);
                    break;
                }
                case ON_RESUME: {
                    Activity activity = (Activity) command.args[0];
                    abxContext.onResume(activity);
                    break;
                }
                case ON_PAUSE:
                    abxContext.onPause();
                    break;
                case DEEPLINK: {
                    Activity activity = (Activity) command.args[0];
                    abxContext.deeplink(activity);
                    break;
                }
                case DEEPLINK_WITH_INTENT: {
                    Intent intent = (Intent) command.args[0];
                    abxContext.deeplinkWithIntent(intent);
                    break;
                }
                case GDPR_FORGET_ME: {
                    // An empty callback is registered. When registerSync reports true and the GDPR
                    // flag is already stored, the command ends without flushing or disabling.
                    if (StateUtils.registerSync(dataRegistry,
                            () -> {
                            })) {
                        AbxLog.i("Set GDPR Sync set:: " + StateUtils.isGdprSet(dataRegistry), true);
                        if (StateUtils.isGdprSet(dataRegistry)) {
                            AbxLog.i("Set GDPR is already set the 'true'", true);
                            return;
                        }
                    }

                    // The logger is flushed before disableSdk stops the components.
                    logger.flush();
                    disableSdk("GDPR FORGET ME");
                    break;
                }
                case PUT_DATA_REGISTRY: {
                    StorageCommand storageCommand = (StorageCommand) command.args[0];
                    abxContext.putDataRegistry(storageCommand);
                    break;
                }
                case RUN_IN_BACKGROUND_IN_ORDER: {
                    Runnable runnable = (Runnable) command.args[0];
                    // This case matches the one below. The two differ only in submit, where this
                    // type always goes through the queues.
                    runnable.run();
                    break;
                }
                case RUN_IN_BACKGROUND_WITHOUT_ORDER: {
                    Runnable runnable = (Runnable) command.args[0];
                    runnable.run();
                    break;
                }
                case DELETE_USER_DATA_AND_STOP_SDK: {
                    String title = (String) command.args[0];
                    Runnable successCallback = (Runnable) command.args[1];
                    Runnable failCallback = (Runnable) command.args[2];

                    // Fails fast when storage reports a blocked state or registerSync returns
                    // true. In that case the registered callback is forgetMe and the fail callback
                    // runs.
                    if(StateUtils.isBlocked(dataRegistry) || StateUtils.registerSync(dataRegistry,
                            () -> {
                                forgetMe();
                            })) {
                        if (failCallback != null)
                            failCallback.run();
                        AbxLog.d("deleteUserDataAndStopSDK is failed due to (gdpr || pause || stop)", false);
                        return;
                    }
                    StateUtils.markSyncRequested(dataRegistry);

                    // A deletion that storage already records as synced reports success without
                    // calling the server again.
                    if (StateUtils.getSyncState(dataRegistry) == InitStatus.DELETE_SYNCED) {
                        AbxLog.d("Delete user data already synced!", true);
                        if (successCallback != null)
                            successCallback.run();
                        return;
                    }
                    // A request that arrives while a deletion is running returns without running
                    // either callback.
                    if (deleting) {
                        AbxLog.d("Delete API is already processing!", true);
                        return;
                    }
                    setDeleting(true);

                    // Whatever the outcome, onComplete clears the deleting guard and stops the
                    // SDK, so the SDK ends up disabled even after a failed deletion.
                    abxContext.deleteUserData(title)
                            .onSuccess(e -> {
                                if (successCallback != null)
                                    successCallback.run();
                            })
                            .onFailure(t -> {
                                if (failCallback != null)
                                    failCallback.run();
                            })
                            .onComplete(() -> {
                                setDeleting(false);
                                disableSdk("SDK STOPPED");
                            });
                    break;
                }
                case RESTART_SDK: {
                    String title = (String) command.args[0];
                    Runnable successCallback = (Runnable) command.args[1];
                    Runnable failCallback = (Runnable) command.args[2];

                    // Same gate as the deletion case: a blocked state or a true registerSync
                    // result runs the fail callback and stops here.
                    if(StateUtils.isBlocked(dataRegistry) || StateUtils.registerSync(dataRegistry,
                            () -> {
                                forgetMe();
                            })) {
                        if (failCallback != null)
                            failCallback.run();
                        AbxLog.d("restartSDK is failed due to (gdpr || pause || stop)", false);
                        return;
                    }
                    StateUtils.markSyncRequested(dataRegistry);

                    // A restart already recorded as synced only reports success.
                    if (StateUtils.getSyncState(dataRegistry) == InitStatus.INIT_RESTART_SYNCED) {
                        AbxLog.d("Restart already synced!", true);
                        if (successCallback != null)
                            successCallback.run();
                        return;
                    }
                    if (restarting) {
                        AbxLog.d("InitRestart API is already processing!", true);
                        return;
                    }
                    setRestarting(true);

                    // Completion hands off to onRestartCompleted, which clears the guard and
                    // reinitializes the SDK only if it is stopped.
                    abxContext.restart(title)
                            .onSuccess(e -> {
                                if (successCallback != null)
                                    successCallback.run();
                            })
                            .onFailure(t -> {
                                if (failCallback != null)
                                    failCallback.run();
                            })
                            .onComplete(() -> onRestartCompleted(SdkController.this));
                    break;
                }
                case FETCH_ACTION_HISTORY_FROM_SERVER: {
                    String eventName = (String) command.args[0];
                    ActionHistoryIdType idType = (ActionHistoryIdType) command.args[1];
                    List sortParams = (List) command.args[2];
                    Completion callback = (Completion) command.args[3];

                    abxContext.fetchActionHistoryFromServer(eventName, idType, sortParams, callback);
                    break;
                }
                case INSERT_PUSH_DATA:{
                    String data = (String)command.args[0];

                    abxContext.insertPushData(data);
                    break;
                }
                case GET_ACTION_HISTORY: {
                    // The cast unboxes an Integer. A null argument throws NullPointerException and
                    // a Long throws ClassCastException, and run logs either one.
                    int retentionInDays = (int) command.args[0];
                    int maxLoadCount = (int) command.args[1];
                    List list = (List) command.args[2];
                    Completion callback = (Completion) command.args[3];

                    abxContext.getActionHistory(retentionInDays, maxLoadCount, list, callback);
                    break;
                }
                case GET_ALL_ACTION_HISTORY: {
                    List list = (List) command.args[0];
                    Completion callback = (Completion) command.args[1];

                    abxContext.getAllActionHistory(list, callback);
                    break;
                }
                case DELETE_ACTION_HISTORY: {
                    String eventName = (String) command.args[0];
                    String eventNameId = (String) command.args[1];
                    // The argument must be a boxed Long. Passing an Integer throws
                    // ClassCastException here.
                    long endDateLong = (long) command.args[2];
                    Completion callback = (Completion) command.args[3];

                    abxContext.deleteActionHistory(eventName, eventNameId, endDateLong, callback);
                    break;
                }
                case DELETE_ALL_ACTION_HISTORY: {
                    String eventName = (String) command.args[0];
                    ActionHistoryIdType idType = (ActionHistoryIdType) command.args[1];
                    Completion callback = (Completion) command.args[2];

                    abxContext.deleteAllActionHistory(eventName, idType, callback);
                    break;
                }
                case CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB: {
                    Completion callback = (Completion) command.args[0];

                    abxContext.clearSyncedActionHistoryInLocalDb(callback);
                    break;
                }
                case CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB: {
                    abxContext.clearAllActionHistoryInLocalDb();
                    break;
                }
                case FETCH_IN_APP_MESSAGE: {
                    Completion callback = (Completion) command.args[0];

                    abxContext.fetchInAppMessage(callback);
                    break;
                }
                case GET_ALL_IN_APP_MESSAGE: {
                    Completion callback = (Completion) command.args[0];

                    abxContext.getAllInAppMessage(callback);
                    break;
                }
                case OPEN_IN_APP_MESSAGE: {
                    String id = (String) command.args[0];
                    Completion callback = (Completion) command.args[1];

                    abxContext.openInAppMessage(id, callback);
                    break;
                }
                case DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS: {
                    abxContext.deleteAllInAppMessageDbContents();
                    break;
                }
                default:
                    // Reached only if a constant has no case above. run catches the exception and
                    // drops the command.
                    throw new IllegalStateException("Unexpected value: " + command.type);
            }

            abxContext.finishCommand();
        }
    }

    public final void registerCallbacks() {

        // Notifications are switched on before the listeners are registered.
        dataRegistry.notifyListeners = true;
        dataRegistry.addListener(StorageKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, ((keyOldValue, keyNewValue) -> {
            try {
                // Only a stored value of exactly 1 pauses the SDK. PauseHandler runs first, then
                // disableSdk stops the components.
                if (keyNewValue.getLongValue() == 1l) {
                    new PauseHandler(logger).execute();
                    disableSdk("Selvedex Pause");
                }
            } catch (StorageCommand.StorageException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        }));

        dataRegistry.addListener(StorageKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, ((keyOldValue, keyNewValue) -> {
            try {
                // A value of exactly 1 stops the SDK without running PauseHandler.
                if (keyNewValue.getLongValue() == 1l) {
                    disableSdk("Selvedex All Stop");
                }
            } catch (StorageCommand.StorageException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        }));

        List<StorageKey> lastIdKeys = Arrays.asList(StorageKey.STRING_LAST_FIRSTOPEN_ID, StorageKey.STRING_LAST_DEEPLINK_ID, StorageKey.STRING_LAST_OPEN_ID);
        // One shared listener makes the registry refresh whenever any of the three last-id keys
        // changes.
        StorageListener refreshListener = (keyOldValue, keyNewValue) -> dataRegistry.refresh();
        for (StorageKey key : lastIdKeys) {
            dataRegistry.addListener(key, refreshListener);
        }

        dataRegistry.addListener(StorageKey.STRING_SDK_VERSION, ((keyOldValue, keyNewValue) -> {
            // Skipped when no previous version was stored, so only a change from an existing
            // version triggers the reset.
            if (keyOldValue == null)
                return;

            try {
                if (VersionComparator.compare(keyOldValue.getStringValue(), "2.3.0.0") < 0) {
                    AbxLog.d("SDKVersion changed, oldValue : " + keyOldValue.getStringValue() + ", newValue : " + keyNewValue.getStringValue(), true);
                    dataRegistry.put(new StorageCommand(StorageKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, 0, 5, SdkController.class.getName(), true));
                    dataRegistry.put(new StorageCommand(StorageKey.STRING_IN_APP_MESSAGE_CHECKSUM, null, 5, SdkController.class.getName(), true));
                }
            } catch (Exception e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        }));

        dataRegistry.addListener(StorageKey.INT_IN_APP_MESSAGE_FETCH_MODE_VALUE, (this::handleFetchModeChange));

    }

    /**
     * Old and new values are compared after mapping through fromInteger. Raw values that map to
     * the same mode do not trigger deletion, and a missing old value is ignored.
     */
    private void handleFetchModeChange(StorageCommand keyOldValue, StorageCommand keyNewValue) {
        if (keyOldValue == null)
            return;

        try {
            if (DfnInAppMessageFetchMode.fromInteger(keyOldValue.getIntValue()) == DfnInAppMessageFetchMode.fromInteger(keyNewValue.getIntValue()))
                return;

            // A real mode change deletes the stored in-app message contents through the command
            // pipeline, not directly.
            submit(CommandType.DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS);

        } catch (StorageCommand.StorageException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    public final void submit(CommandType type, Object... args) {
        CommandTask task;
        // Before the queues and executor are assigned, every command is discarded with a debug
        // log.
        if(executor == null || commandQueue == null || resumeQueue == null){
            AbxLog.d("controller.submit is called before controller.startcontroller", true);
            return;
        }
        if(executor.isShutdown()){
            // A shut-down executor would reject tasks, so a new one is made. Tasks left on the old
            // executor are not moved.
            executor = Executors.newSingleThreadExecutor();
        }

        // Once initialize has been submitted, these four types skip the queues, even before any
        // resume has arrived.
        if (initialized && type == CommandType.RUN_IN_BACKGROUND_WITHOUT_ORDER) {
            this.executor.submit(new CommandTask(type, args));
            return;
        }else if (initialized && type == CommandType.RESTART_SDK) {
            this.executor.submit(new CommandTask(type, args));
            return;
        }else if (initialized && type == CommandType.DELETE_USER_DATA_AND_STOP_SDK) {
            this.executor.submit(new CommandTask(type, args));
            return;
        }else if (initialized && type == CommandType.INSERT_PUSH_DATA) {
            this.executor.submit(new CommandTask(type, args));
            return;
        }

        if (drainingQueue) { // in case the sdk has been initiated
            this.executor.submit(new CommandTask(type, args));
            return;
        } else if (type == CommandType.INITIALIZE) {
            this.executor.submit(new CommandTask(type, args));
            // There is no return here, so control falls through to the drain check below.
            initialized = true;
        } else if (type == CommandType.ON_RESUME){
            task = new CommandTask(type, args);
            resumeQueue.offer(task);
        }else {
            task = new CommandTask(type, args);
            commandQueue.offer(task);
        }

        // Starting the drain needs both a submitted INITIALIZE and a waiting resume task. Only the
        // oldest resume task is sent before draining begins.
        if (initialized && !resumeQueue.isEmpty() && !drainingQueue) {
            this.executor.submit(resumeQueue.poll());
            this.drainingQueue = true;
        }

        if (drainingQueue) {
            // Every held command is handed to the executor after the resume task, in the order it
            // was queued.
            while (!commandQueue.isEmpty()) {
                this.executor.submit(commandQueue.poll());
            }
        }
    }

    private void setRestarting(boolean restarting) {
        this.restarting = restarting;
    }

    private void setDeleting(boolean deleting) {
        this.deleting = deleting;
    }
}
