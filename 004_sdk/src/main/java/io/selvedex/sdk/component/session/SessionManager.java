/*
 * Tracks session start and end, persisting ids, times and the end-sent flag to the DataRegistry so
 * they survive restarts. Unless sessionLocked is set, startSession creates a new session id and
 * records the start time. It also restarts the controller, notifies observers of a start_session
 * event and sets the lock. endSession records the end time and schedules end_session 60 seconds
 * later; cancelEndSessionTimer can abort that. endSessionWithEvent sends end_session at most once
 * per session and clears the lock.
 */
package io.selvedex.sdk.component.session;

import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.component.DeeplinkValidator;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.config.AppRuntime;
import io.selvedex.sdk.config.preference.DataKey;
import io.selvedex.sdk.config.preference.PreferenceEntry;
import io.selvedex.sdk.domain.SdkController;
import io.selvedex.sdk.domain.event.Event;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * User Session 진입, 이탈 관리
 */
public final class SessionManager {
    /**
     * True once end_session has been sent for the current session; startSession resets it, and it
     * is persisted so the guard holds across restarts.
     */
    private boolean endSessionSent;
    private long sessionCreatedTime;
    private long sessionEndTime;
    private SdkController tracker;
    public InstallInfoCollector deeplinkState;
    public DeeplinkValidator config;
    public DataRegistry prefs;
    public Timer endSessionTimer;
    public List<IObserver<Event>> observers;
    public String lastCreatedSessionId;
    public String lastEndSessionId;

    public SessionManager(DataRegistry prefs, InstallInfoCollector deeplinkState, SdkController tracker, DeeplinkValidator config) {
        this.prefs = prefs;
        this.deeplinkState = deeplinkState;
        this.tracker = tracker;
        this.config = config;
        this.observers = new ArrayList<IObserver<Event>>();

        this.lastCreatedSessionId = this.prefs.getString(DataKey.STRING_LAST_CREATED_SESSION_ID, null);
        this.lastEndSessionId = this.prefs.getString(DataKey.STRING_LAST_END_SESSION_ID, null);
        this.sessionCreatedTime = this.prefs.getLong(DataKey.LONG_LAST_SESSION_CREATED_TIME, 0L);
        this.sessionEndTime = this.prefs.getLong(DataKey.LONG_LAST_SESSION_END_TIME, 0L);
        // Times default to 0 when no previous session was stored; getSessionDuration and
        // startSession read 0 as "none yet".
        this.endSessionSent = this.prefs.getBoolean(DataKey.BOOLEAN_IS_END_SESSION_SENT_LAST);
        this.endSessionTimer = null;
    }

    private void notifyObservers(Event event) {
        for (IObserver<Event> o : this.observers) {
            o.update(event);
        }
    }

    /**
     * Cancels any pending timer first, so at most one end_session is scheduled at a time.
     */
    public final void endSession() {
        cancelEndSessionTimer();
        SessionManager self = this;
        long sessEndTime = System.currentTimeMillis();
        self.sessionEndTime = sessEndTime;
        this.prefs.put(new PreferenceEntry(DataKey.LONG_LAST_SESSION_END_TIME, sessEndTime, 5, self.getClass().getName(), true));

        // Duration is fixed now, at end time, not when the event is sent; for example, created at
        // 1,000,000 and ended at 1,090,000 gives 90,000 ms.
        Event endEvent = new Event("abx", "end_session", getSessionDuration(), CommonUtils.getCurrentUTCInDBFormat());
        this.endSessionTimer = new Timer();
        // 60초 뒤에 end_session 이벤트 전송
        this.endSessionTimer.schedule(
                new TimerTask() {
                    @Override
                    public final void run() {
                        // Clearing the field before sending means cancelEndSessionTimer, once it
                        // has run, stops the send; prefs.save() then flushes the stored values.
                        if (endSessionTimer != null) {
                            endSessionTimer = null;
                            endSessionWithEvent(endEvent);
                            prefs.save();
                        }
                    }
                }, 60000L);
    }

    /**
     * If no start was ever recorded, sessionCreatedTime is 0 and the result equals the end
     * timestamp itself.
     */
    public final long getSessionDuration() {
        return this.sessionEndTime - this.sessionCreatedTime;
    }

    /**
     * Does nothing while sessionLocked is set; the lock is set at the end of this method and
     * cleared only by endSessionWithEvent.
     */
    public final void startSession(String openType, Map<String, Object> callback) {
        Event event;
        String log_id;

        // locked 로 인해 startSession Event 발생 시킬 수 없을 때에는 start_session ID 변경 금지
        if (AppRuntime.AppStateAccessor.getState().sessionLocked.get()) {
            return;
        }
        log_id = CommonUtils.randomUUIDWithCurrentTime();
        SessionManager self = this;
        this.lastCreatedSessionId = log_id;
        this.prefs.put(new PreferenceEntry(DataKey.STRING_LAST_CREATED_SESSION_ID, log_id, 5, self.getClass().getName(), true));

        long sessCreatedTime = System.currentTimeMillis();
        self = this;
        this.sessionCreatedTime = sessCreatedTime;
        this.prefs.put(new PreferenceEntry(DataKey.LONG_LAST_SESSION_CREATED_TIME, sessCreatedTime, 5, self.getClass().getName(), true));
        // The controller is restarted only after the new session id and start time have been
        // persisted.
        tracker.restart();

        int minutegap = this.prefs.getInt(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, -1);
        long del_req_time = this.prefs.getLong(DataKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, -1L);
        // Same expiry rule as the daily-first-open task: with minutegap 10 and a last response at
        // time T, onBackground runs once now passes T + 600,000 ms.
        if (minutegap == -1 || del_req_time == -1 || del_req_time + minutegap * 60 * 1000 < System.currentTimeMillis()) {
            tracker.onBackground();
        }

        // A non-null callback map is modified in place, so the caller's map gains "abx:open_type".
        if(callback == null) {
            callback = new HashMap<>();
        }
        // open_type 파라미터 추가 : first_open (첫실행), deeplink_open (딥링크)
        callback.put("abx:open_type", openType);

        // The last argument is the gap since the previous session ended, or 0 if none ended; for
        // example, ended at 5,000 and started at 65,000 gives 60,000 ms.
        event = new Event("abx","start_session", CommonUtils.parseValueWithDataType(callback, CommonUtils.FixType.PREFIX), this.sessionEndTime == 0l
                                                                                    ? 0l
                                                                                    : System.currentTimeMillis() - this.sessionEndTime, 0l);

        // Only "first_open" and "deeplink_open" update the stored open ids; other open types leave
        // them unchanged.
        if (openType.equals("first_open")) {
            // first_open 으로 발생한 start_session 의 "고유 ID" 를 저장
            this.prefs.put(new PreferenceEntry(DataKey.STRING_LAST_FIRSTOPEN_ID, event.logId, 5, getClass().getName(), true));
            this.prefs.put(new PreferenceEntry(DataKey.STRING_LAST_OPEN_ID, event.logId, 5, getClass().getName(), true));
        } else if (openType.equals("deeplink_open")) {
            // deeplink_open 으로 발생한 start_session 의 "고유 ID" 를 저장
            this.prefs.put(new PreferenceEntry(DataKey.STRING_LAST_DEEPLINK_ID, event.logId, 5, getClass().getName(), true));
            this.prefs.put(new PreferenceEntry(DataKey.STRING_LAST_OPEN_ID, event.logId, 5, getClass().getName(), true));
        }

        notifyObservers(event);

        // Locking after the notification makes later startSession calls return early until
        // endSessionWithEvent clears the lock.
        AppRuntime.AppStateAccessor.getState().sessionLocked.getAndSet(true);

        // EndSession 중복 전송 방지 플래그 초기화
        this.endSessionSent = false;
        this.prefs.put(new PreferenceEntry(DataKey.BOOLEAN_IS_END_SESSION_SENT_LAST, Boolean.FALSE, 5, getClass().getName(), true));
    }

    /**
     * Ends the session whose id is lastCreatedSessionId. Once endSessionSent is true, further
     * calls are ignored until the next startSession.
     */
    public final void endSessionWithEvent(Event event) {
        // EndSession 중복 전송 방지
        if (endSessionSent == true) {
            return;
        }


        String str_last_end_ss = this.lastCreatedSessionId;
        SessionManager session_endEvent_handler = this;
        int policy_old = 5;
        session_endEvent_handler.lastEndSessionId = str_last_end_ss;
        session_endEvent_handler.prefs.put(new PreferenceEntry(DataKey.STRING_LAST_END_SESSION_ID, str_last_end_ss, policy_old, session_endEvent_handler.getClass().getName(), true));

        notifyObservers(event);

        // Clearing the lock lets the next startSession create a new session.
        AppRuntime.AppStateAccessor.getState().sessionLocked.getAndSet(false);

        endSessionSent = true;
        this.prefs.put(new PreferenceEntry(DataKey.BOOLEAN_IS_END_SESSION_SENT_LAST, Boolean.TRUE, policy_old, getClass().getName(), true));
    }

    /**
     * Stops a scheduled end_session; if none is pending, nothing happens.
     */
    public final void cancelEndSessionTimer() {
        SessionManager sessionManager = this;
        if (sessionManager.endSessionTimer != null) {
            sessionManager.endSessionTimer.cancel();
            sessionManager.endSessionTimer = null;
        }
    }
}
