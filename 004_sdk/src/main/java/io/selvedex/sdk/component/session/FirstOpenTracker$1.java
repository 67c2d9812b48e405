/*
 * Timer task for FirstOpenTracker, run only while the app is in the foreground and not paused. It
 * compares today's date in the device time zone with the stored previous open date. When the date
 * changes, it clears the notification id, stores the new date, marks a daily first open as pending
 * and starts an AppMessageManager. On first launch, a pending flag is consumed, and if the app is
 * not active a daily_first_open event goes to the tracker's observers. Finally it asks the
 * SdkController to go to background when the in-app message data has expired or was never
 * recorded.
 */
package io.selvedex.sdk.component.session;

import io.selvedex.sdk.config.AppRuntime;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.message.AppMessageManager;
import io.selvedex.sdk.domain.event.Event;
import io.selvedex.sdk.config.preference.DataKey;
import io.selvedex.sdk.config.preference.PreferenceEntry;
import io.selvedex.sdk.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TimerTask;

public final class FirstOpenTracker$1 extends TimerTask {
    final FirstOpenTracker tracker;

    public FirstOpenTracker$1(FirstOpenTracker tracker) {
        super();
        this.tracker = tracker;
    }

    @Override
    public final void run() {
        final FirstOpenTracker tracker = this.tracker;

        // Returning early records no date, so the check simply happens on a later run.
        if (AppRuntime.AppStateAccessor.getState().isBackground.get()
                || AppRuntime.AppStateAccessor.getState().isPaused.get() == true) {
            return;
        }

        try {
            //Compare PrevTime and NowTime in device TimeZone
            tracker.lastOpenDate = tracker.prefs.getString(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, null);

            String timezoneformat = "yyyyMMdd";
            SimpleDateFormat timezone =
                    new SimpleDateFormat(timezoneformat, Locale.US);
            // The device's default time zone is used. nowDate is an 8-digit yyyyMMdd string in
            // that zone.
            timezone.setTimeZone(TimeZone.getDefault());
            String nowDate =  timezone.format(new Date());

            String prevDate = tracker.lastOpenDate;
            // The pending flag is loaded from prefs only once. A missing value means false, and
            // Boolean.valueOf yields true only for the text "true", ignoring case.
            if (tracker.sendDailyFirstOpenEvent == null) {
                if (tracker.prefs.getString(DataKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, null) == null) {
                    tracker.sendDailyFirstOpenEvent = false;
                } else {
                    tracker.sendDailyFirstOpenEvent = Boolean.valueOf(tracker.prefs.getString(DataKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, null));
                }
            }

            // On the very first run, today is stored as the previous date, so the comparison below
            // finds them equal and no daily first open is triggered on that run.
            if (CommonUtils.isNullOrEmpty(prevDate)) {
                prevDate = nowDate;
                tracker.lastOpenDate = prevDate;
                tracker.prefs.put(new PreferenceEntry(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, prevDate, 5, tracker.getClass().getName(), true));
            }
            AbxLog.i("Daily First Open... NOW : " + nowDate + " , PREV : " + prevDate, true);
            if (!prevDate.equals(nowDate)) {
                // Initialize ABX_notificationId
                tracker.prefs.put(new PreferenceEntry(DataKey.STRING_ABX_NOTIFICATION_ID, "", 5, tracker.getClass().getName(), true));
                // save Daily-first-open date (current)
                tracker.prefs.put(new PreferenceEntry(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, nowDate, 5, tracker.getClass().getName(), true));
                tracker.sendDailyFirstOpenEvent = Boolean.TRUE;
                tracker.prefs.put(new PreferenceEntry(DataKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, tracker.sendDailyFirstOpenEvent.toString(), 5, tracker.getClass().getName(), true));
                // Call ABX message manager
                AppMessageManager msgManager = new AppMessageManager(tracker.sessionManager);
                msgManager.start();
            }
            if (AppRuntime.AppStateAccessor.getState().isFirstLaunch.get()) {
                // The flag is cleared and persisted before the active check, so a pending daily
                // first open is consumed even when the app is active and no event is sent.
                if (tracker.sendDailyFirstOpenEvent) {
                    tracker.sendDailyFirstOpenEvent = Boolean.FALSE;
                    tracker.prefs.put(new PreferenceEntry(DataKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, tracker.sendDailyFirstOpenEvent.toString(), 5, tracker.getClass().getName(), true));
                    if (!AppRuntime.AppStateAccessor.getState().isActive.get()) {
                        Event firstOpen = new Event("abx", "daily_first_open", null, 0L, 0L);
                        //Notify
                        tracker.notifyObservers(firstOpen);
                    }
                }
            }
            tracker.lastOpenDate = nowDate;

            int minutegap = tracker.prefs.getInt(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, -1);
            long del_req_time = tracker.prefs.getLong(DataKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, -1L);
            // Expiry is last response time plus minutegap minutes in milliseconds; with minutegap
            // 30, a response at time T expires after T + 1,800,000. A missing value (-1) for
            // either setting also triggers onBackground.
            if (minutegap == -1 || del_req_time == -1 || del_req_time + minutegap * 60 * 1000 < System.currentTimeMillis()) {
                tracker.sessionManager.onBackground();
            }
        } catch (Exception e) {
            // Any exception is only logged with its stack trace, so the timer thread keeps
            // running.
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }
}
