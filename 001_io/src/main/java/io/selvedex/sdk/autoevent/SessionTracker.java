/*
 * Tracks app sessions. startSession and endSession flip the shared SessionState flags, persist
 * session ids, times and an end-sent flag in the DataRegistry, and pass a TrackedEvent to every
 * registered observer. The constructor reloads those persisted values, so state carries over into
 * a new tracker. startSession also resets per-session in-app message caps in SQLite, requests
 * in-app messages, requests a DFN id when none is stored and records the event id for first and
 * deeplink opens. While the started flag is set, startSession returns null; endSession runs once
 * until startSession clears the end-sent flag.
 */
package io.selvedex.sdk.autoevent;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.config.S3ConfigHandler;
import io.selvedex.sdk.event.SessionState;
import io.selvedex.sdk.device.DeviceInfoCollector;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.CommonInfo;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.SessionEventRecord;
import io.selvedex.sdk.event.DeeplinkValidator;
import io.selvedex.sdk.event.EmptyResultNotifier;
import io.selvedex.sdk.event.ServiceContainer;
import io.selvedex.sdk.network.RequestSender;
import io.selvedex.sdk.repository.AppComponents;
import io.selvedex.sdk.data.TrackedEvent;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.provider.CommonDataProvider;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.registry.DfnIdCallback;
import io.selvedex.sdk.registry.RepositoryImpl;
import io.selvedex.sdk.storage.V1Migrator;
import io.selvedex.sdk.ui.inappmessage.InAppMessageRepository;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

// Observer pattern
public class SessionTracker {
    /**
     * Each start and end event goes to these observers in registration order; addObserver appends
     * without a duplicate check, so an observer added twice is notified twice.
     */
    public List<IObserver<TrackedEvent>> observers;
    /**
     * Every setter and both session methods write through to this store, so the fields and their
     * persisted copies stay equal.
     */
    public DataRegistry preferences;
    public IdentityStore host;
    public AppComponents platform;
    public DeeplinkValidator eventSink;
    public V1Migrator migrator;
    /**
     * Null until a session has started or a stored id is restored; endSession copies this value
     * into lastEndSessionId.
     */
    public String lastCreatedSessionId;
    public String lastEndSessionId;
    public SessionState sessionState;
    /**
     * In this class the timer and its task are only cancelled and cleared, by stopTimer.
     */
    public Timer timer;
    public TimerTask timerTask;

    public long lastSessionCreatedTime;
    /**
     * Epoch milliseconds of the last session end, or 0 when none is recorded; only
     * setLastSessionEndTime changes it here, and startSession reads it to compute the gap since
     * that end.
     */
    public long lastSessionEndTime;
    /**
     * Guards endSession against sending twice; it is persisted so the guard also holds for a
     * tracker built after a restart.
     */
    public boolean isEndSessionSentLast = false;

    public SessionTracker(DataRegistry preferences, IdentityStore host, AppComponents platform,
                   DeeplinkValidator eventSink, V1Migrator migrator,
                   SessionState sessionState,
                   S3ConfigHandler configuration) {
        this.preferences = preferences;
        this.host = host;
        this.platform = platform;
        this.eventSink = eventSink;
        this.migrator = migrator;
        this.sessionState = sessionState;

        observers = new ArrayList<>();

        // Restores persisted state; missing times default to 0, which startSession reads as no
        // previous end.
        lastCreatedSessionId = preferences.getString(DataKey.STRING_LAST_CREATED_SESSION_ID, null); // nullable
        lastEndSessionId = preferences.getString(DataKey.STRING_LAST_END_SESSION_ID, null); // nullable
        lastSessionCreatedTime = preferences.getLong(DataKey.LONG_LAST_SESSION_CREATED_TIME, 0L);
        lastSessionEndTime = preferences.getLong(DataKey.LONG_LAST_SESSION_END_TIME, 0L);
        isEndSessionSentLast = preferences.getBoolean(DataKey.BOOLEAN_IS_END_SESSION_SENT_LAST, false);
    }

    /**
     * Returns true only when the launching intent's action is the remote or the local push-open
     * action; a null activity, a null intent or an empty action each log and give false.
     */
    public final boolean isPushOpened(Activity activity) {
        if (activity == null) {
            AbxLog.i("activity is null", true);
            return false;
        }

        Intent intent = activity.getIntent();
        if (intent == null) {
            AbxLog.i("intent is null", true);
            return false;
        }

        String action = intent.getAction();
        if (CommonUtils.isNullOrEmpty(action)) {
            AbxLog.i("intent action is null", true);
            return false;
        }

        if ("com.igaworks.v2.core.pushServiceImplement.REMOTE_PUSH_OPEN_CLICKED".equals(action)) {
            return true;
        } else if ("com.igaworks.v2.core.pushServiceImplement.LOCAL_PUSH_OPEN_CLICKED".equals(action)) {
            return true;
        }
        return false;
    }

    /**
     * Unlike isPushOpened, only the remote push-open action counts and the data map must be
     * non-empty; activity and its intent are dereferenced unchecked, so both must be non-null.
     */
    public final boolean isPushOpenedWithData(Activity activity, Map<String, Object> data) {
        Intent intent = activity.getIntent();
        if ("com.igaworks.v2.core.pushServiceImplement.REMOTE_PUSH_OPEN_CLICKED".equals(intent.getAction())
                && !CommonUtils.isNullOrEmpty(data)) {
            return true;
        }
        return false;
    }

    /**
     * Starts a new session: stores a new session id and start time, resets the per-session
     * in-app message caps and notifies the observers with a "start_session" event.
     * Returns null when a session is already running.
     */
    public final TrackedEvent startSession(String openType, Map<String, Object> additionalParams) {
        // A call during a running session returns here before any id, time or store is touched.
        if (sessionState.isSessionStarted.get()) {
            return null;
        }

        // The new id is persisted at once through the setter, so endSession can later copy it as
        // the ended session's id.
        setLastCreatedSessionId(CommonUtils.randomUUIDWithCurrentTime());

        lastSessionCreatedTime = System.currentTimeMillis();

        preferences.put(new TypedParam(
                DataKey.LONG_LAST_SESSION_CREATED_TIME,
                lastSessionCreatedTime, 5, SessionTracker.class.getName(), true));

        // Important: reset every session count for in-app message cap.
        InAppMessageRepository inAppMessageRepo = ((RepositoryImpl) platform).inAppMessageDao;
        // Without the in-app repository the cap reset is skipped with a warning, and the rest of
        // the start still runs.
        if (inAppMessageRepo == null) {
            AbxLog.w("inAppMessageDAO is null", false);
        } else {
            try {
                SQLiteDatabase db;
                db = inAppMessageRepo.dbHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("CurrentFrequencyCapPerSession", 0);

                // A null where clause makes the update set CurrentFrequencyCapPerSession to 0 on
                // every row of CurrentFrequency; any exception is caught and logged below, so a
                // database failure does not stop the session start.
                if (db.update("CurrentFrequency", values, null, null) == -1)
                    AbxLog.d("resetFrequencyCapPerSessionQuery: resetFrequencyCapPerSession Fail!", true);
                else
                    AbxLog.d("resetFrequencyCapPerSessionQuery: resetFrequencyCapPerSession SUCCESS", true);

            } catch (Exception e) {
                AbxLog.w(e, true);
            }
        }

        // The fetch reports through the completion, which logs the result and forwards it.
        SelveDexRm.fetchInAppMessage(new Completion<Result>() {
            @Override
            public void handle(Result res) {
                AbxLog.d("SessionAutoEventGenerator fetchInAppMessage completed: " + res, true);
                ((EmptyResultNotifier.InstanceHolder)null).INSTANCE.notifyResult(res);
            }
        });

        // Request a DFN id when none is stored yet
        String dfnId = preferences.getString(DataKey.STRING_DFN_ID,null);
        // With no stored id, a SessionEventRecord built from the common identity and device data
        // plus the current UTC time is posted, and DfnIdCallback handles the reply.
        if (CommonUtils.isNullOrEmpty(dfnId)) {
            RepositoryImpl repo = (RepositoryImpl) platform;
            RequestSender requestSender = new RequestSender<>(new DfnIdCallback(repo), repo.storage);
            DataRegistry storage = repo.storage;
            Context context = repo.context;
            DeviceInfoCollector deviceInfo = repo.deviceInfo;
            CommonInfo common = new CommonDataProvider(storage, context, deviceInfo).buildCommonModel();
            SessionEventRecord e = new SessionEventRecord(common.identity,common.deviceInfo, CommonUtils.getCurrentUTCInDBFormat());
            requestSender.send(((ServiceContainer)repo.component).createApiConnection().post(e),false);
        }

        RepositoryImpl repository = (RepositoryImpl) this.platform;
        // Receives the id read before any request above, so it is null or empty whenever no id was
        // stored yet.
        repository.startTvAttribution(dfnId);

        // A non-null caller map is used as is, so abx:open_type is added to the caller's own map.
        Map<String, Object> openPayload = additionalParams == null ? new HashMap<String, Object>() : additionalParams;
        openPayload.put("abx:open_type", openType);

        // The fourth argument is the gap since the last end: with the end stored as 1,000,000 ms
        // and the clock at 1,060,000 ms it is 60,000; with no recorded end it is 0.
        TrackedEvent sessionAutoEvent = new TrackedEvent(
                "abx",
                "start_session",
                CommonUtils.parseValueWithDataType(openPayload, CommonUtils.FixType.PREFIX),
                (lastSessionEndTime == 0) ? 0 : System.currentTimeMillis() - lastSessionEndTime,
                0);

        // set last open id
        if(openType.equals("first_open")) {
            // openType must be non-null, since equals is called on it. A first open stores the
            // event id as both the last first-open id and the last open id; other types besides
            // deeplink_open store neither.
            preferences.put(new TypedParam(
                    DataKey.STRING_LAST_FIRSTOPEN_ID, sessionAutoEvent.eventId, 5, SessionTracker.class.getName(), true));
            preferences.put(new TypedParam(
                    DataKey.STRING_LAST_OPEN_ID, sessionAutoEvent.eventId, 5, SessionTracker.class.getName(), true));
        }
        else if(openType.equals("deeplink_open")) {
            // A deeplink open stores the event id as the last deeplink id and as the last open id.
            preferences.put(new TypedParam(
                    DataKey.STRING_LAST_DEEPLINK_ID, sessionAutoEvent.eventId, 5, SessionTracker.class.getName(), true));
            preferences.put(new TypedParam(
                    DataKey.STRING_LAST_OPEN_ID, sessionAutoEvent.eventId, 5, SessionTracker.class.getName(), true));
        }


        // The session order number restarts at 0 with each new session.
        preferences.put(new TypedParam(
                DataKey.LONG_SESSION_ORDER_NO,0L,5,SessionTracker.class.getName(),true));



        // Observers run before the flags change, so one that reads sessionState during update
        // still sees the session as not started.
        for (IObserver<TrackedEvent> observer : observers) {
            observer.update(sessionAutoEvent);
        }

        sessionState.isSessionStarted.set(true);
        sessionState.isStopped.set(false);

        // Clearing the flag lets the next endSession go through.
        isEndSessionSentLast = false;
        preferences.put(new TypedParam(
                DataKey.BOOLEAN_IS_END_SESSION_SENT_LAST, false, 5, SessionTracker.class.getName(), true));

        return sessionAutoEvent;
    }

    /**
     * Ends the current session once: stores the current session id as the last ended one
     * and notifies the observers with the given event.
     */
    public final void endSession(TrackedEvent sessionAutoEvent) {
        // Once an end is sent, further calls do nothing until startSession or updateEndSessionSent
        // clears the flag.
        if (isEndSessionSentLast) {
            return;
        }

        // Marks the session begun by the last startSession as the one that ended.
        setLastEndSessionId(lastCreatedSessionId);

        for (IObserver observer : observers) {
            observer.update(sessionAutoEvent);
        }

        // After these flags change, startSession will accept a new session.
        sessionState.isSessionStarted.set(false);
        sessionState.isStopped.set(true);

        isEndSessionSentLast = true;
        preferences.put(new TypedParam(
                DataKey.BOOLEAN_IS_END_SESSION_SENT_LAST, true, 5, SessionTracker.class.getName(), true));
    }

    //----------------------------------------------------------------
    //---------------------------[ Setters ]--------------------------
    //----------------------------------------------------------------
    public final void setLastCreatedSessionId(String lastSessionId) {
        // Keeps the field and its stored copy equal; a null id is stored as given.
        lastCreatedSessionId = lastSessionId;
        preferences.put(new TypedParam(
                DataKey.STRING_LAST_CREATED_SESSION_ID, lastSessionId, 5, SessionTracker.class.getName(), true));
    }

    public final void setLastEndSessionId(String lastSessionId) {
        lastEndSessionId = lastSessionId;
        preferences.put(new TypedParam(
                DataKey.STRING_LAST_END_SESSION_ID, lastSessionId, 5, SessionTracker.class.getName(), true));
    }

    /**
     * The value stored here is what startSession later subtracts from the current time.
     */
    public final void setLastSessionEndTime(long time) {
        lastSessionEndTime = time;
        preferences.put(new TypedParam(
                DataKey.LONG_LAST_SESSION_END_TIME, lastSessionEndTime, 5, SessionTracker.class.getName(), true));
    }

    /**
     * Sets the tracker's end-sent flag, in memory and in preferences, like startSession and
     * endSession do.
     */
    public static void updateEndSessionSent(SessionTracker tracker, boolean sent) {
        // Passing false lets the next endSession send without a new startSession; passing true
        // makes endSession return at once.
        tracker.isEndSessionSentLast = sent;
        tracker.preferences.put(new TypedParam(
                DataKey.BOOLEAN_IS_END_SESSION_SENT_LAST, sent, 5, SessionTracker.class.getName(), true));
    }

    //----------------------------------------------------------------
    //-------------------------[ Observer Pattern ]-------------------
    //----------------------------------------------------------------
    public void addObserver(IObserver<TrackedEvent> observer) { observers.add(observer); }


    /**
     * The task is cancelled before the timer, and both fields are cleared so the cancelled objects
     * are not used again.
     */
    public void stopTimer() {
        AbxLog.w("SessionAutoEventTimer is cancelled", true);
        CommonUtils.cancelTimerTask(timerTask);
        timerTask = null;
        CommonUtils.cancelTimer(timer);
        timer = null;
        return;
    }

}
