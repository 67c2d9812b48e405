/*
 * Routes public SDK calls into a single-thread executor as CommandTask objects, and holds back
 * ordinary calls until startup has reached a set point. INITIALIZE is always submitted first. In
 * the normal path ON_RESUME follows; when firstOpen is true, FIRST_OPEN_START_SESSION follows
 * instead. Only after that is pendingQueue flushed. Each CommandTask then forwards its arguments
 * to the current SdkFacade in abxContext, which setAbxContext can swap between enabled and
 * disabled implementations. The delete and restart flows write stop flags into the DataRegistry,
 * and getDrState and isStopped read them back. dispatch drops every call until executor has been
 * assigned.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentRegistry;
import io.selvedex.sdk.component.DataModule;
import io.selvedex.sdk.domain.SdkCore;
import io.selvedex.sdk.domain.exception.NotInitializedException;
import io.selvedex.sdk.domain.task.ForgetMeSync;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.model.DrState;
import io.selvedex.sdk.domain.model.ProfileData;
import io.selvedex.sdk.domain.model.UserEvent;
import io.selvedex.sdk.network.ApiConnectionManager;
import io.selvedex.sdk.repository.DataRegistry;
import io.selvedex.sdk.state.SdkState;
import io.selvedex.sdk.state.data.DataKey;
import io.selvedex.sdk.state.data.DataUnit;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide controller reached through SingletonHolder; the instance fields below hold the
 * dispatch gates, the queues and the active facade that CommandTask reads through outer().
 */
public final class SdkController2  implements SdkEntry {
    /**
     * Set by dispatch once an INITIALIZE task has been handed to the executor; nothing in this
     * class clears it. After that, restart, delete and unordered background commands skip the
     * queues.
     */
    private boolean initStarted = false;
    /**
     * Set once the first queued ON_RESUME is submitted; in the normal (non-first-open) path it
     * opens the gate for every later command.
     */
    private boolean resumeStarted = false;
    /**
     * Set once the queued FIRST_OPEN_START_SESSION is submitted; when firstOpen is true this, not
     * resumeStarted, opens the gate.
     */
    private boolean firstOpenStarted = false;
    /**
     * Chooses which gate dispatch waits on before releasing pendingQueue; both restart callbacks
     * set it back to false.
     */
    boolean firstOpen = false;
    ComponentRegistry contextManager;
    DataModule sessionManager;
    DataRegistry preferences;
    SdkFacade abxContext;
    ExecutorService executor;
    /**
     * Holds INITIALIZE commands; dispatch polls one per call and submits it ahead of everything
     * else.
     */
    Queue<CommandTask> initQueue;
    Queue<CommandTask> resumeQueue;
    Queue<CommandTask> firstOpenQueue;
    /**
     * Catch-all for commands that arrive before the active gate opens; drained in FIFO order, so
     * they keep their call order on the single-thread executor.
     */
    Queue<CommandTask> pendingQueue;
    SdkCore appInfo;
    /**
     * Set while a restart or delete request is outstanding and cleared in its callbacks; a second
     * request made while the flag is set is only logged.
     */
    boolean restartInProgress = false;
    boolean deleteInProgress = false;

    /**
     * Private so that SingletonHolder.INSTANCE is the only instance.
     */
    private SdkController2() {
    }

    @Override
    public ComponentRegistry getContextManager() {
        return this.contextManager;
    }

    /**
     * Must run before getDrState or getPreferences return real data. The stored GDPR values are
     * longs: exactly 1 maps to true, and a missing key (default 0) or any other value maps to
     * false.
     */
    @Override
    public void applyPreferences(DataRegistry preferences) {
        this.preferences = preferences;

        SdkState s = SdkState.Holder.getInstance();
        s.sessionOpen.getAndSet(preferences.getLong(DataKey.LONG_GDPR_FORGETME, 0) == 1L);
        s.eventSent.getAndSet(preferences.getLong(DataKey.LONG_GDPR_FORGETME_SERVER_SYNC, 0) == 1L);

        AbxLog.d("SDK GDPR Status :: is_gdpr_forget_me = " + s.sessionOpen.get() + ", is_gdpr_forget_me_sync = " + s.eventSent.get(), true);
    }

    /**
     * Packs the two stored stop flags into one code, 2 × stopped + synced, and returns
     * DrState.fromCode of it. Example: stopped true, sync false gives 2 × 1 + 0 = 2. Before
     * applyPreferences the method returns 0 without reading anything.
     */
    public int getDrState() {
        if(preferences == null) {
            AbxLog.d("DRSTATE :: Cannot get DRState before initialized!", true);
            return 0;
        } else {
            int isDeleteRequested = preferences.getBoolean(DataKey.BOOLEAN_IS_SDK_STOPPED) ? 1 : 0;
            int isDeleteSyncDone = preferences.getBoolean(DataKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC) ? 1 : 0;
            int deleteEnableStatus = 2 * isDeleteRequested + isDeleteSyncDone;
            switch(deleteEnableStatus) {
                case 1:
                    AbxLog.d("SDK STOPPED STATE :: SDK restarted by user, but not synced!", true);
                    break;
                case 2:
                    AbxLog.d("SDK STOPPED STATE :: Deleting user data requested, but not synced!", true);
                    break;
                case 3:
                    AbxLog.d("SDK STOPPED STATE :: Deleting user data requested, also synced!", true);
                    break;
                default:
                    AbxLog.d("SDK STOPPED STATE :: SDK normal state!", true);
            }

            return DrState.fromCode(deleteEnableStatus);
        }
    }

    /**
     * Compares runtime classes rather than instances, so a new facade of the same class as the
     * current one is ignored. For example, a second DisabledSdkFacade with a different message
     * leaves the first in place. abxContext must already be non-null. An accepted facade is also
     * pushed to contextManager.
     */
    @Override
    public void setAbxContext(final SdkFacade toBeContext) {
        if(this.abxContext.getClass() == toBeContext.getClass()) {
            AbxLog.d("Same ABXContext! : " + this.abxContext.getClass().getName() + ", Cannot change ABXContext!", true);
            return;
        } else {
            this.abxContext = toBeContext;
            this.contextManager.setAbxContext(toBeContext);
        }
    }

    /**
     * The wrappers below only pack their arguments into an array in the exact index order that
     * CommandTask.run casts them from; the work happens later on the executor.
     */
    public void initialize(Context context, String appKey, String secretKey) {
        this.dispatch(CommandType.INITIALIZE, new Object[]{context, appKey, secretKey});
    }

    public void saveUserProperty(UserEvent event) {
        this.dispatch(CommandType.SAVE_USER_PROPERTY, new Object[]{event});
    }

    public void saveUserPropertyWithoutEvent(UserEvent event) {
        this.dispatch(CommandType.SAVE_USER_PROPERTY_WITHOUT_EVENT, new Object[]{event});
    }

    public void logEvent(AbxEvent event) {
        this.dispatch(CommandType.LOG_EVENT, new Object[]{event});
    }

    /**
     * configLoaded is set on the caller's thread right away, before the ON_RESUME command is
     * queued or run.
     */
    public void onResume(Activity activity) {
        SdkState s = SdkState.Holder.getInstance();
        s.configLoaded.getAndSet(true);

        this.dispatch(CommandType.ON_RESUME, new Object[]{activity});
    }

    public void putDataRegistry(DataUnit unit) {
        this.dispatch(CommandType.PUT_DATA_REGISTRY, new Object[]{unit});
    }

    /**
     * Fails fast with a NullPointerException instead of returning null when applyPreferences has
     * not run.
     */
    public DataRegistry getPreferences() throws NullPointerException {
        if(this.preferences == null) {
            throw new NullPointerException();
        } else {
            return this.preferences;
        }
    }

    /**
     * Runs synchronously on the caller's thread. When the data module cannot be obtained, it logs
     * the trace and returns a profile built from null and an empty map instead of throwing.
     */
    public ProfileData getUserInfo() {
        try {
            return this.contextManager.getDataModule().getProfile();
        } catch (ComponentRegistry.ComponentException exception) {
            AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
            return new ProfileData(null, new HashMap<>());
        }
    }

    /**
     * Trace: logEvent before initialize goes to pendingQueue. onResume then goes to resumeQueue
     * and waits, because initStarted is false. initialize then submits INITIALIZE, then ON_RESUME
     * (resumeStarted becomes true), and since firstOpen is false it drains pendingQueue. The
     * executor therefore runs INITIALIZE, ON_RESUME, LOG_EVENT in that order.
     */
    public void dispatch(CommandType commandType, Object... args) {
        if(this.executor == null) {
            AbxLog.d("controller.submit is called before controller.startcontroller", true);
            return;
        }

        // A shut-down executor would reject submissions, so it is replaced by a fresh
        // single-thread executor; tasks still queued in the old one are not carried over.
        if(this.executor.isShutdown()) {
            this.executor = Executors.newSingleThreadExecutor();
        }

        // These three types skip ordering once initialization has been submitted, so they can run
        // ahead of commands still sitting in pendingQueue.
        if (this.initStarted && commandType == CommandType.RUN_IN_BACKGROUND_WITHOUT_ORDER) {
            this.executor.submit(new CommandTask(commandType, args));
            return;
        }

        if(this.initStarted && commandType == CommandType.RESTART_SDK) {
            this.executor.submit(new CommandTask(commandType, args));
            return;
        }

        if(this.initStarted && commandType == CommandType.DELETE_USER_DATA_AND_STOP_SDK) {
            this.executor.submit(new CommandTask(commandType, args));
            return;
        }

        // Once the active gate is open, every command goes straight to the executor, and the
        // queues are not consulted again.
        if (!this.firstOpen && this.resumeStarted) {
            this.executor.submit(new CommandTask(commandType, args));
            return;
        }

        if (this.firstOpen && this.firstOpenStarted) {
            this.executor.submit(new CommandTask(commandType, args));
            return;
        }

        // ON_RESUME is queued specially only until one has been submitted; a
        // FIRST_OPEN_START_SESSION sent while firstOpen is false falls through to pendingQueue.
        if(commandType == CommandType.INITIALIZE) {
            this.initQueue.offer(new CommandTask(commandType, args));
        } else if(!this.resumeStarted && commandType == CommandType.ON_RESUME) {
            this.resumeQueue.offer(new CommandTask(commandType, args));
        } else if(this.firstOpen && commandType == CommandType.FIRST_OPEN_START_SESSION) {
            this.firstOpenQueue.offer(new CommandTask(commandType, args));
        } else {
            this.pendingQueue.offer(new CommandTask(commandType, args));
        }

        // Any INITIALIZE is submitted here, including repeats, because initStarted does not block
        // later INITIALIZE commands from this path.
        if(!this.initQueue.isEmpty()) {
            this.executor.submit(this.initQueue.poll());
            this.initStarted = true;
        }

        // Only the head of resumeQueue is released; extra ON_RESUME commands queued before the
        // gate opened stay in resumeQueue.
        if(this.initStarted && !this.resumeQueue.isEmpty() && !this.resumeStarted) {
            this.executor.submit(this.resumeQueue.poll());
            this.resumeStarted = true;
        }

        if(this.resumeStarted && this.firstOpen && !this.firstOpenQueue.isEmpty()) {
            this.executor.submit(this.firstOpenQueue.poll());
            this.firstOpenStarted = true;
        }

        // Both branches drain pendingQueue the same way; they differ only in which gate flag is
        // checked, per firstOpen.
        if (this.firstOpen && this.firstOpenStarted) {
            while (!this.pendingQueue.isEmpty()) {
                this.executor.submit(this.pendingQueue.poll());
            }
        } else if (!this.firstOpen && this.resumeStarted) {
            while (!this.pendingQueue.isEmpty()) {
                this.executor.submit(this.pendingQueue.poll());
            }
        }
    }

    /**
     * A stored forget-me flag (sessionOpen) wins. If its server sync (eventSent) is still false, a
     * ForgetMeSync is started on each call. Otherwise, delete-pending or delete-synced states
     * count as stopped, and any other state falls back to re-reading sessionOpen.
     */
    public boolean isStopped() {
        SdkState s = SdkState.Holder.getInstance();
        if(s.sessionOpen.get()) {
            if (!s.eventSent.get()) {
                new ForgetMeSync(this.appInfo).execute();
            }
            return true;
        }
        int drState = this.getDrState();
        return drState == DrState.DELETE_PENDING || drState == DrState.DELETE_SYNCED ?
                true : SdkState.Holder.getInstance().sessionOpen.get();
    }

    /**
     * Switches to a DisabledSdkFacade carrying the given text; this has no effect when a
     * DisabledSdkFacade is already active, because setAbxContext compares classes.
     */
    public void logSimpleEvent(String simpleEventName) {
        this.setAbxContext(new DisabledSdkFacade(simpleEventName, this.appInfo));
    }


    /**
     * Holder-class idiom: INSTANCE is built when getInstance first touches the holder, and JVM
     * class initialization guarantees it is built once.
     */
    public static final class SingletonHolder {
        public static SdkController2 getInstance() {
            return SdkController2.SingletonHolder.INSTANCE;
        }

        private static final io.selvedex.sdk.configuration.SdkController2 INSTANCE = new io.selvedex.sdk.configuration.SdkController2();
    }

    /**
     * Command kinds handled by CommandTask.run; which facade method each one calls is decided only
     * by the switch there.
     */
    public enum CommandType {
        CHANGE_ABX_CONTEXT,
        INITIALIZE,
        SAVE_USER_PROPERTY,
        SAVE_USER_PROPERTY_WITHOUT_EVENT,
        LOG_EVENT,
        ON_RESUME,
        ON_PAUSE,
        DEEPLINK,
        DEEPLINK_WITH_INTENT,
        GDPR_FORGET_ME,
        PUT_DATA_REGISTRY,
        RUN_IN_BACKGROUND_IN_ORDER,
        RUN_IN_BACKGROUND_WITHOUT_ORDER,
        REGISTER_NETWORK_CALLBACK,
        FIRST_OPEN_START_SESSION,
        DELETE_USER_DATA_AND_STOP_SDK,
        RESTART_SDK;

        private CommandType() {
        }
    }

    /**
     * Pairs a command type with its argument array as passed in; the array is not copied or
     * checked for length here.
     */
    static final class CommandEnvelope {
        CommandType type;
        Object[] args;

        public CommandEnvelope(CommandType type, Object... args) {
            this.type = type;
            this.args = args;
        }
    }

    /**
     * Non-static inner class, so each task reads and writes the controller's fields (abxContext,
     * preferences, flags) at the moment it runs on the executor.
     */
    final class CommandTask implements Runnable {
        private SdkController2.CommandEnvelope command;

        public CommandTask(SdkController2.CommandType type, Object... extra) {
            this.command = new SdkController2.CommandEnvelope(type, extra);
        }

        @Override
        public void run() {
            try {
                // The constructor always builds an envelope, so this path only starts the current
                // facade and skips the switch.
                if(this.command == null) {
                    SdkController2.this.abxContext.start();
                    return;
                }

                try {
                    switch(this.command.type) {
                        case CHANGE_ABX_CONTEXT:
                            SdkFacade abxContext = (SdkFacade)this.command.args[0];
                            this.outer().abxContext = abxContext;
                            break;
                        // sdkReady is raised only after the facade's initialize returns; if
                        // initialize throws, the flag stays as it was.
                        case INITIALIZE:
                            Context context = (Context)this.command.args[0];
                            String appKey = (String)this.command.args[1];
                            String secretKey = (String)this.command.args[2];
                            this.outer().abxContext.initialize(context, appKey, secretKey);
                            SdkState s = SdkState.Holder.getInstance();
                            s.sdkReady.getAndSet(true);
                            break;
                        // The boolean returned by isAllowed is not used; the command's effect
                        // comes only from that call and the start() that follows.
                        case SAVE_USER_PROPERTY_WITHOUT_EVENT:
                            UserEvent uEvent1 = (UserEvent)this.command.args[0];
                            this.outer().abxContext.isAllowed(uEvent1);
                            break;
                        // Expects args of adid, success callback and failure callback; either
                        // callback may be null. An already-synced deletion returns here and so
                        // also skips the trailing start().
                        case DELETE_USER_DATA_AND_STOP_SDK:
                            if(this.outer().getDrState() == DrState.DELETE_SYNCED) {
                                AbxLog.d("Delete user data already synced!", true);
                                return;
                            }

                            if(this.outer().deleteInProgress) {
                                AbxLog.d("Delete API is already processing!", true);
                            } else {
                                this.outer().deleteInProgress = true;
                            }

                            String stopAdid = (String)this.command.args[0];
                            Runnable onSuccessOfDeletion = (Runnable)this.command.args[1];
                            Runnable onFailOfDeletion = (Runnable)this.command.args[2];
                            // Both callbacks wipe the preferences except the app key and secret
                            // key, then mark the SDK stopped and install a DisabledSdkFacade.
                            // Success stores server sync true, giving state code 3; failure stores
                            // false, giving code 2.
                            this.outer().abxContext.deleteUserData(stopAdid, new ApiConnectionManager.ResponseListener() {
                                @Override
                                public void onSuccess(String response, int responseCode) {
                                    AbxLog.d("Delete User Data API connect success!!", true);

                                    // The keys are read before clear() so they survive the wipe
                                    // and a later restart can reinitialize with them.
                                    String appKey = preferences.getString(DataKey.STRING_APPKEY, null);
                                    String secretKey = preferences.getString(DataKey.STRING_SECRETKEY, null);

                                    preferences.clear();

                                    deleteInProgress = false;
                                    preferences.put(new DataUnit(DataKey.BOOLEAN_IS_SDK_STOPPED, true, 5, SdkController2.this.getClass().getName(), true));
                                    preferences.put(new DataUnit(DataKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, true, 5, SdkController2.this.getClass().getName(), true));
                                    preferences.put(new DataUnit(DataKey.STRING_APPKEY, appKey, 5, SdkController2.this.getClass().getName(), true));
                                    preferences.put(new DataUnit(DataKey.STRING_SECRETKEY, secretKey, 5, SdkController2.this.getClass().getName(), true));
                                    preferences.save();

                                    setAbxContext(new DisabledSdkFacade("SDK STOPPED", appInfo));

                                    if(onSuccessOfDeletion != null) {
                                        onSuccessOfDeletion.run();
                                    }
                                }

                                @Override
                                public void onFailure(int responseCode) {
                                    AbxLog.w("Delete User Data API connect failed!! responseCode : " + responseCode, true);

                                    String appKey = preferences.getString(DataKey.STRING_APPKEY, null);
                                    String secretKey = preferences.getString(DataKey.STRING_SECRETKEY, null);

                                    preferences.clear();

                                    deleteInProgress = false;
                                    preferences.put(new DataUnit(DataKey.BOOLEAN_IS_SDK_STOPPED, true, 5, SdkController2.this.getClass().getName(), true));
                                    preferences.put(new DataUnit(DataKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, false, 5, SdkController2.this.getClass().getName(), true));
                                    preferences.put(new DataUnit(DataKey.STRING_APPKEY, appKey, 5, SdkController2.this.getClass().getName(), true));
                                    preferences.put(new DataUnit(DataKey.STRING_SECRETKEY, secretKey, 5, SdkController2.this.getClass().getName(), true));
                                    preferences.save();

                                    setAbxContext(new DisabledSdkFacade("SDK STOPPED", appInfo));

                                    if(onFailOfDeletion != null) {
                                        onFailOfDeletion.run();
                                    }
                                }
                            });
                            break;
                        // restartInProgress is raised only when the stored state is not normal; a
                        // restart requested in normal state still calls the facade.
                        case RESTART_SDK:
                            if(this.outer().restartInProgress) {
                                AbxLog.d("InitRestart API is already processing!", true);
                            }

                            if(this.outer().getDrState() != DrState.NORMAL) {
                                this.outer().restartInProgress = true;
                            }

                            String adid = (String)this.command.args[0];
                            Runnable onSuccessOfRestart = (Runnable)this.command.args[1];
                            Runnable onFailOfRestart = (Runnable)this.command.args[2];
                            this.outer().abxContext.restart(adid, new ApiConnectionManager.ResponseListener() {
                                @Override
                                public void onSuccess(String response, int responseCode) {
                                    AbxLog.d("Restart SDK API connect success!!", true);
                                    if(getDrState() != DrState.NORMAL) {
                                        AbxLog.d("Initialize restart succeeded", true);

                                        restartInProgress = false;
                                        preferences.put(new DataUnit(DataKey.BOOLEAN_IS_SDK_STOPPED, false, 5, SdkController2.this.getClass().getName(), true));
                                        preferences.put(new DataUnit(DataKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, false, 5, SdkController2.this.getClass().getName(), true));
                                        preferences.put(new DataUnit(DataKey.STRING_INIT_RESTART_EVENT_DATETIME, null, 5, SdkController2.this.getClass().getName(), true));
                                        preferences.save();
                                        firstOpen = false;

                                        if(SdkController2.this.abxContext instanceof DisabledSdkFacade) {
                                            setAbxContext(new EnabledSdkFacade(SdkController2.this, appInfo));

                                            Context context = null;
                                            try {
                                                context = contextManager.getContext();
                                            } catch (ComponentRegistry.ComponentException exception) {
                                                exception.printStackTrace();
                                            }

                                            initialize(context, preferences.getString(DataKey.STRING_APPKEY, null), preferences.getString(DataKey.STRING_SECRETKEY, null));
                                            SdkState s = SdkState.Holder.getInstance();
                                            s.debugMode.getAndSet(false);
                                            onResume(null);
                                        }
                                    } else {
                                        AbxLog.d("Duplicated restart succeeded", true);
                                    }

                                    if(onSuccessOfRestart != null) {
                                        onSuccessOfRestart.run();
                                    }

                                }

                                @Override
                                public void onFailure(int responseCode) {
                                    AbxLog.w("Restart SDK API connect failed!! responseCode : " + responseCode, true);
                                    if(getDrState() != DrState.NORMAL) {
                                        AbxLog.d("Initialize restart failed", true);

                                        restartInProgress = false;
                                        preferences.put(new DataUnit(DataKey.BOOLEAN_IS_SDK_STOPPED, false, 5, SdkController2.this.getClass().getName(), true));
                                        preferences.put(new DataUnit(DataKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, true, 5, SdkController2.this.getClass().getName(), true));
                                        preferences.save();
                                        firstOpen = false;

                                        if(SdkController2.this.abxContext instanceof DisabledSdkFacade) {
                                            setAbxContext(new EnabledSdkFacade(SdkController2.this, appInfo));

                                            Context context = null;
                                            try {
                                                context = contextManager.getContext();
                                            } catch (ComponentRegistry.ComponentException exception) {
                                                exception.printStackTrace();
                                            }

                                            initialize(context, preferences.getString(DataKey.STRING_APPKEY, null), preferences.getString(DataKey.STRING_SECRETKEY, null));
                                            SdkState s = SdkState.Holder.getInstance();
                                            s.debugMode.getAndSet(false);
                                            onResume(null);
                                        }
                                    } else {
                                        AbxLog.d("Duplicated restart failed", true);
                                    }

                                    if(onFailOfRestart != null) {
                                        onFailOfRestart.run();
                                    }
                                }
                            });
                            break;
                        case SAVE_USER_PROPERTY:
                            UserEvent uEvent2 = (UserEvent)this.command.args[0];
                            this.outer().abxContext.trackEvent(uEvent2);
                            break;
                        // The time and UUID are stamped only when datetime is missing, so an event
                        // that already has a datetime keeps its own uuid, even a null one.
                        case LOG_EVENT:
                            AbxEvent event = (AbxEvent)this.command.args[0];
                            if(event.datetime == null) {
                                event.datetime = CommonUtils.getCurrentUTCInDBFormat();
                                event.uuid = CommonUtils.randomUUIDWithCurrentTime();
                            }

                            this.outer().abxContext.applyConfig(event);
                            break;
                        case ON_RESUME:
                            Activity activity = (Activity)this.command.args[0];
                            this.outer().abxContext.onActivityResumed(activity);
                            break;
                        case ON_PAUSE:
                            this.outer().abxContext.pause();
                            break;
                        case DEEPLINK:
                            Activity act = (Activity)this.command.args[0];
                            this.outer().abxContext.onActivityPaused(act);
                            break;
                        case DEEPLINK_WITH_INTENT:
                            Intent intent = (Intent)this.command.args[0];
                            this.outer().abxContext.handleDeepLink(intent);
                            break;
                        // The server sync is started first; then the facade is switched to a
                        // disabled one through logSimpleEvent.
                        case GDPR_FORGET_ME:
                            (new ForgetMeSync(this.outer().appInfo)).execute();
                            this.outer().logSimpleEvent("GDPR FORGET ME");
                            break;
                        case PUT_DATA_REGISTRY:
                            DataUnit unit = (DataUnit)this.command.args[0];
                            this.outer().abxContext.logSdkEvent(unit);
                            break;
                        // args[0] must be a Runnable. It runs on the executor thread, so a slow
                        // runnable delays every later command.
                        case RUN_IN_BACKGROUND_IN_ORDER:
                        case RUN_IN_BACKGROUND_WITHOUT_ORDER:
                        case FIRST_OPEN_START_SESSION:
                            Runnable runnable = (Runnable)this.command.args[0];
                            runnable.run();
                            break;
                        case REGISTER_NETWORK_CALLBACK:
                            this.outer().abxContext.shutdown();
                            break;
                        // Every current constant has a case, so this fires only for a constant
                        // added without one. The exception is caught by the outer handler, logged,
                        // and the command is dropped.
                        default:
                            throw new IllegalStateException("Unexpected value: " + this.command.type);
                    }

                    // Runs after every handled command except the early return for an
                    // already-synced deletion.
                    this.outer().abxContext.start();
                } catch (NotInitializedException exception) {
                    AbxLog.w(this.command.type + "\n" + String.format("초기화전에 호출되었습니다. 하지만 초기화 이후 안전하게 처리됩니다. 메시지 : %s", exception.toString()), true);
                }

            } catch(Exception ex) {
                AbxLog.e(String.format("메시지를 처리하는 도중 에러가 발생했습니다. 해당 메시지는 무시합니다. 메시지 : %s, 에러내용 : %s", this.command.type.toString(), ex.toString()), true);
                AbxLog.e(Arrays.toString(ex.getStackTrace()), true);
            }
        }

        /**
         * Returns the enclosing controller so the switch can read and set its fields.
         */
        private SdkController2 outer() {
            return SdkController2.this;
        }
    }
}
