/*
 * Single command dispatcher for the SDK's public calls. Each call becomes a CommandTask handed to
 * an executor, where it runs against whichever ABXContext is current; the context is replaced
 * through changeContext when initialization succeeds, the SDK is disabled, or a restart begins.
 * Before INITIALIZE, commands wait in pendingQueue and ON_RESUME waits in resumeQueue. After
 * INITIALIZE, the first queued resume is submitted ahead of the pending commands, and from then on
 * submit forwards directly. The executor, queues, database, settings and session manager must be
 * assigned before use; until then most methods log and return.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentRegistry;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.Logger;
import io.selvedex.sdk.config.AppStateAccessor;
import io.selvedex.sdk.core.preference.PreferenceEntry;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.domain.Repository;
import io.selvedex.sdk.domain.event.Event;
import io.selvedex.sdk.domain.event.EventBuilder;
import io.selvedex.sdk.domain.event.SyncState;
import io.selvedex.sdk.domain.event.UserPropertyModel;
import io.selvedex.sdk.domain.exception.NotSupportedException;
import io.selvedex.sdk.domain.task.SdkForgetMe;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.DeeplinkUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SDK API들을 command 단위로 쌓고 이에 대한 관제업무를 수행한다.
 *
 * 초기화 이후 첫 onResume 명령을 다른 대기 명령보다 먼저 처리한다.
 */
public final class SdkController implements IObserver {
    /**
     * 인스턴스
     */
    public static SdkController getInstance() {
        // Holder idiom: the instance is created once, when InstanceHolder is first initialized by
        // the JVM.
        return InstanceHolder.instance;
    }

    /**
     * 명령 하나를 현재 ABXContext에서 실행하는 작업
     */
    final class CommandTask implements Runnable {
        private Command command;

        CommandTask(CommandType type, Object... args) {
            command = new Command(type, args);
        }

        /**
         * The callbacks hold only the task, and reach the enclosing controller through this.
         */
        SdkController controller() {
            return SdkController.this;
        }

        @Override
        public final void run() {
            try {
                if (command == null) {
                    controller().abxContext.afterCommand();
                    return;
                }
                try {
                    switch (command.type) {
                        case CHANGE_ABX_CONTEXT:
                            // Assigns the field directly, bypassing changeContext's same-class
                            // check and the session manager update.
                            ABXContext abxContext = (ABXContext) command.args[0];
                            controller().abxContext = abxContext;
                            break;
                        case INITIALIZE:
                            Context context = (Context) command.args[0];
                            String ak = (String) command.args[1];
                            String sk = (String) command.args[2];

                            // GDPR forget me 상태라면 초기화하지 않고 SDK를 비활성화한다.
                            if (controller().isGdprForgetMe()) {
                                controller().disableSDK("GDPR FORGET ME");
                                return;
                            }

                            // The callback gets this task so it can reach the controller once
                            // initialization finishes.
                            controller().abxContext.initialize(context, ak, sk, new InitCallback(this));

                            break;
                        case SAVE_USER_PROPERTY:
                            EventBuilder userPropertyModel = (EventBuilder) command.args[0];
                            controller().abxContext.saveUserProperty(userPropertyModel);
                            break;
                        case SAVE_USER_PROPERTY_WITHOUT_EVENT:
                            EventBuilder userPropertyModel2 = (EventBuilder) command.args[0];
                            controller().abxContext.saveUserPropertyWithoutEvent(userPropertyModel2);
                            break;
                        case LOG_EVENT:
                            Event event = (Event) command.args[0];
                            // An event without a session id gets the current UTC time in database
                            // format as session id plus a fresh log id; an event that already has
                            // one keeps both unchanged.
                            if (event.sessionId == null) {
                                event.sessionId = CommonUtils.getCurrentUTCInDBFormat();
                                event.logId = CommonUtils.randomUUIDWithCurrentTime();
                            }
                            controller().abxContext.logEvent(event);
                            break;
                        case ON_RESUME:
                            Activity activity = (Activity) command.args[0];
                            controller().abxContext.onResume(activity);
                            break;
                        case ON_PAUSE: {
                            controller().abxContext.onPause();
                        }
                        break;
                        case DEEPLINK:
                            Activity activity1 = (Activity) command.args[0];
                            controller().abxContext.onDeepLink(activity1);
                            break;
                        case DEEPLINK_WITH_INTENT:
                            Intent intent = (Intent) command.args[0];
                            controller().abxContext.onDeepLinkWithIntent(intent);
                            break;
                        case GDPR_FORGET_ME:
                            // Runs the forget-me task, then disables; since abxContext has
                            // changed, the afterCommand below reaches DisabledContext and only
                            // logs.
                            new SdkForgetMe(controller().database).execute();
                            controller().disableSDK("GDPR FORGET ME");
                            break;
                        case PUT_DATA_REGISTRY:
                            PreferenceEntry entry = (PreferenceEntry) command.args[0];
                            controller().abxContext.putDataRegistry(entry);
                            break;
                        case RUN_IN_BACKGROUND_IN_ORDER:
                        case RUN_IN_BACKGROUND_WITHOUT_ORDER: {
                            // Both background variants run the caller's Runnable on the executor
                            // thread; they differ only in how submit schedules them.
                            Runnable r = (Runnable) command.args[0];
                            r.run();
                        }
                        break;
                        case DELETE_USER_DATA_AND_STOP_SDK: {
                            boolean needToReturn = false;
                            // A delete already synced or still in flight is dropped, and the
                            // return skips afterCommand.
                            if (DeeplinkUtils.getDeleteSyncState(controller().settings) == SyncState.DELETE_SYNCED) {
                                AbxLog.d("Delete user data already synced!", true);
                                needToReturn = true;
                            } else if (controller().deleting) {
                                AbxLog.d("Delete API is already processing!", true);
                                needToReturn = true;
                            }

                            if (needToReturn) {
                                return;
                            }

                            // Set before the call and cleared by StopCallback on either outcome,
                            // so a second delete arriving meanwhile is dropped.
                            controller().deleting = true;

                            // Arguments are read by position: id, then success runnable, then
                            // failure runnable.
                            String userId = (String) command.args[0];
                            Runnable successFunc = (Runnable) command.args[1];
                            Runnable failureFunc = (Runnable) command.args[2];

                            controller().abxContext.deleteUserDataAndStopSdk(userId, new StopCallback(this, successFunc, failureFunc));
                        }
                        break;
                        case RESTART_SDK: {
                            boolean needToReturn = false;
                            // Same guard as delete: restarting stays true until RestartCallback
                            // clears it.
                            if (controller().restarting) {
                                AbxLog.d("InitRestart API is already processing!", true);
                                needToReturn = true;
                            }

                            if (needToReturn) {
                                return;
                            }

                            controller().restarting = true;

                            String userId = (String) command.args[0];
                            Runnable successFunc = (Runnable) command.args[1];
                            Runnable failureFunc = (Runnable) command.args[2];

                            controller().abxContext.restartSdk(userId, new RestartCallback(this, successFunc, failureFunc));
                        }
                        break;
                        default:
                            throw new IllegalStateException("Unexpected value: " + command.type);
                    }

                    controller().abxContext.afterCommand();
                } catch (NotSupportedException e) {
                    AbxLog.w(command.type + "\n" + String.format("초기화전에 호출되었습니다. 하지만 초기화 이후 안전하게 처리됩니다. 메시지 : %s", e.toString()), true);
                }
            } catch (Exception e) {
                AbxLog.e(String.format("메시지를 처리하는 도중 에러가 발생했습니다. 해당 메시지는 무시합니다. 메시지 : %s, 에러내용 : %s", command.type.toString(), e.toString()), true);
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        }
    }

    /**
     * 취급하는 명령 타입
     */
    enum CommandType {
        /**
         * In submit, INITIALIZE, ON_RESUME, RUN_IN_BACKGROUND_WITHOUT_ORDER, RESTART_SDK and
         * DELETE_USER_DATA_AND_STOP_SDK get special routing; all others follow the plain queue
         * rules.
         */
        CHANGE_ABX_CONTEXT, INITIALIZE, SAVE_USER_PROPERTY, SAVE_USER_PROPERTY_WITHOUT_EVENT, LOG_EVENT
        , ON_RESUME, ON_PAUSE
        , DEEPLINK
        , DEEPLINK_WITH_INTENT
        /**
         * GDPR을 위하여 별도로 process 진행
         */
        , GDPR_FORGET_ME
        /**
         * Preference
         */
        , PUT_DATA_REGISTRY
        , RUN_IN_BACKGROUND_IN_ORDER
        , RUN_IN_BACKGROUND_WITHOUT_ORDER
        , DELETE_USER_DATA_AND_STOP_SDK
        , RESTART_SDK
    }

    /**
     * 명령 타입과 인자
     */
    static final class Command {
        CommandType type;
        /**
         * Positional arguments whose types depend on type; CommandTask.run casts them without
         * checking.
         */
        Object[] args;

        Command(CommandType type, Object... args) {
            this.type = type;
            this.args = args;
        }
    }

    private SdkController() {
    }

    /**
     * ABX Context를 셋팅한다.
     */
    public final void changeContext(ABXContext context) {
        // Ignored until a context and session manager exist, so the first context cannot be set
        // through this method.
        if (abxContext == null || sessionManager == null) {
            AbxLog.d("controller.changeABXContext is called before controller.startcontroller", true);
            return;
        }
        // A replacement of the same class is refused; for example, disabling twice keeps the first
        // DisabledContext and its reason.
        if (abxContext.getClass() == context.getClass()) {
            AbxLog.d(String.format("Same ABXContext! : %s, Cannot change ABXContext!", this.abxContext.getClass().getName()), true);
            return;
        }

        // Applied directly on the calling thread, not as a queued command.
        this.abxContext = context;

        // SessionManager 컨피그도 반영해준다.
        sessionManager.setConfiguration(context);
    }

    public final void initialize(Context context, String appKey, String secretKey) {
        // INITIALIZE is the command that opens the queues; see submit.
        submit(CommandType.INITIALIZE, context, appKey, secretKey);
    }

    public final void saveUserProperty(EventBuilder eventBuilder) {
        submit(CommandType.SAVE_USER_PROPERTY, eventBuilder);
    }

    public final void saveUserPropertyWithoutEvent(EventBuilder eventBuilder) {
        submit(CommandType.SAVE_USER_PROPERTY_WITHOUT_EVENT, eventBuilder);
    }

    public final void logEvent(Event event) {
        submit(CommandType.LOG_EVENT, event);
    }

    public final void onResume(Activity activity) {
        // The resumed flag is set at once even if ON_RESUME is only queued; the repository is
        // notified on the caller's thread and skipped before startup.
        AppStateAccessor.StateHolder.getState().activityResumed.getAndSet(true);
        submit(CommandType.ON_RESUME, activity);
        if (database != null) {
            database.onActivityResumed(activity);
        }
    }

    public final void putDataRegistry(PreferenceEntry entry) {
        submit(CommandType.PUT_DATA_REGISTRY, entry);
    }

    public final DataRegistry getSettings() throws NullPointerException {
        if (settings == null) {
            // Fails loudly instead of returning null before settings are assigned.
            throw new NullPointerException();
        }
        return settings;
    }

    public final UserPropertyModel getCurrentUserProperty() {
        try {
            if (sessionManager == null) {
                AbxLog.d("controller.getCurrentUserPropertyModel is called before controller.startcontroller", true);
                // An empty property map is returned both before startup and when the session
                // cannot be obtained.
                return new UserPropertyModel(null, new HashMap<>());
            }
            return sessionManager.getSession().getUserPropertyModel();
        } catch (ComponentRegistry.ComponentException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return new UserPropertyModel(null, new HashMap<>());
        }
    }

    public final void handleValue(String value) {
        if (database != null) {
            // Dropped silently when no repository exists yet.
            database.handleValue(value);
        }
    }

    /**
     * 초기화 전에는 명령을 큐에 쌓아두고, 초기화 후 첫 onResume을 처리한 다음 쌓인 명령을 순서대로 실행한다.
     */
    final synchronized void submit(CommandType type, Object... args) {
        // Before startup every command is dropped, not queued.
        if (executor == null || pendingQueue == null || resumeQueue == null) {
            AbxLog.d("controller.submit is called before controller.startcontroller", true);
            return;
        }

        // A shut-down executor is replaced with a new single-thread executor so later commands
        // still run.
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }

        // Once INITIALIZE has been submitted, unordered background work, restart and delete go
        // straight to the executor even while ready is false; before that they wait in
        // pendingQueue like other commands.
        if (initialized && type == CommandType.RUN_IN_BACKGROUND_WITHOUT_ORDER) {
            executor.submit(new CommandTask(type, args));
            return;
        }

        // restart인 경우 제어가 들어와야 함.
        if (initialized && type == CommandType.RESTART_SDK) {
            executor.submit(new CommandTask(type, args));
            return;
        }

        // delete인 경우 제어가 들어와야 함.
        if (initialized && type == CommandType.DELETE_USER_DATA_AND_STOP_SDK) {
            executor.submit(new CommandTask(type, args));
            return;
        }

        // Once ready, every command goes straight to the executor in call order.
        if (ready) {
            executor.submit(new CommandTask(type, args));
            return;
        }

        // INITIALIZE is never queued: it is submitted at once and sets initialized.
        if (type == CommandType.INITIALIZE) {
            executor.submit(new CommandTask(type, args));
            initialized = true;
        } else {
            // Before ready, every ON_RESUME waits in resumeQueue and every other command waits in
            // pendingQueue, including commands that arrive after INITIALIZE but before any resume.
            if (type == CommandType.ON_RESUME) {
                resumeQueue.offer(new CommandTask(type, args));
            } else {
                pendingQueue.offer(new CommandTask(type, args));
            }
        }

        // Worked order: logEvent, onResume, initialize leaves pending=[LOG_EVENT] and
        // resume=[ON_RESUME], and the initialize call then submits INITIALIZE, ON_RESUME and
        // LOG_EVENT in that order. Only the first queued resume is polled; any extra ones stay in
        // resumeQueue.
        if (initialized && !resumeQueue.isEmpty() && !ready) {
            executor.submit(resumeQueue.poll());
            ready = true;
        }

        if (ready) {
            // The pending commands are drained only here, so commands queued after INITIALIZE wait
            // until the first resume arrives.
            while (!pendingQueue.isEmpty()) {
                executor.submit(pendingQueue.poll());
            }
        }
    }

    /**
     * 현재 GDPR 상태인지 확인함
     */
    public final boolean isGdprForgetMe() {
        // Before startup this reports false, so an INITIALIZE command would go ahead.
        if (database == null || settings == null) {
            AbxLog.d("controller.isGdprForgetMe is called before controller.startcontroller", true);
            return false;
        }

        // The in-memory forget-me flag decides first; while it is unsynced, the forget-me task is
        // started again on every check.
        if (AppStateAccessor.StateHolder.getState().gdprForgetMe.get()) {
            if (AppStateAccessor.StateHolder.getState().gdprForgetMeSynced.get() == false) {
                new SdkForgetMe(database).execute();
            }
            return true;
        }

        // Both DELETE_NOT_SYNCED and DELETE_SYNCED count as forgotten, so a user data deletion
        // also blocks initialization; any other state falls back to the in-memory flag.
        int gdprForgetState = DeeplinkUtils.getDeleteSyncState(settings);
        if (gdprForgetState == SyncState.DELETE_NOT_SYNCED) {
            return true;
        } else if (gdprForgetState == SyncState.DELETE_SYNCED) {
            return true;
        } else {
            return AppStateAccessor.StateHolder.getState().gdprForgetMe.get();
        }
    }

    /**
     * Disable SDK 동작이다.
     *
     * @param reason 이유
     */
    public final void disableSDK(String reason) {
        if (sessionManager == null || database == null) {
            AbxLog.d("controller.disableSDK is called before controller.startcontroller", true);
            return;
        }

        changeContext(new DisabledContext(reason, database));

        // Released even when changeContext refused the swap because the SDK was already disabled.
        sessionManager.release();
    }

    /**
     * When found shut down, submit replaces it with a new single-thread executor.
     */
    ExecutorService executor;

    /**
     * Set once INITIALIZE has been submitted; nothing in this class resets it.
     */
    private boolean initialized = false;
    /**
     * Set when the first ON_RESUME after INITIALIZE is submitted; from then on submit skips both
     * queues.
     */
    private boolean ready = false;

    Queue<CommandTask> resumeQueue;
    Queue<CommandTask> pendingQueue;

    Repository database;
    DataRegistry settings;
    ComponentRegistry sessionManager;
    ABXContext abxContext;
    Logger storage;
    /**
     * Guards against duplicate RESTART_SDK and DELETE commands; set by CommandTask and cleared by
     * RestartCallback and StopCallback.
     */
    boolean restarting = false;
    boolean deleting = false;

    static final class InstanceHolder {
        private static final SdkController instance = new SdkController();
    }

    @Override
    public final void update(Object transaction) {
        // Notifications must carry an Event; anything else throws ClassCastException back to the
        // notifier.
        Event event = (Event) transaction;
        submit(CommandType.LOG_EVENT, event);
    }
}
