/*
 * Timer task that, on each run, checks whether the calendar day has changed since the stored
 * previous date. The work happens only when the SDK state's allStopped and started flags are both
 * false. On a new day it stores the date, marks the daily first open as pending, persists that
 * flag and starts a session. Once config is loaded, the pending flag is cleared and, unless
 * paused, a daily_first_open event is logged through the enclosing HeartbeatTask's controller. All
 * state it uses lives on HeartbeatTask: prevDate, sendFirstOpenEvt and registry. Exceptions are
 * logged with their stack trace instead of leaving run().
 */
package io.selvedex.sdk.component.session;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.state.SdkState;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.core.data.DataUnit;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.usecase.SessionStarter;
import io.selvedex.sdk.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TimerTask;

public final class HeartbeatTask$1 extends TimerTask {
    final HeartbeatTask task;

    public HeartbeatTask$1(final HeartbeatTask heartbeatTask) {
        this.task = heartbeatTask;
    }

    @Override
    public final void run() {
        final HeartbeatTask heartbeat = this.task;
        if (!SdkState.Holder.getInstance().allStopped.get() && !SdkState.Holder.getInstance().started.get()) {
            try {
                // Reloaded from the registry on every tick, so a date stored by another writer is
                // seen here.
                heartbeat.prevDate = heartbeat.registry.getString(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, (String)null);
                // The date is computed in the device's default time zone, giving an eight-digit
                // year-month-day string.
                final String zoneId = TimeZone.getDefault().getID();
                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone(zoneId));
                final String format = simpleDateFormat.format(new Date());
                String s = heartbeat.prevDate;
                // The pending flag is loaded from the registry only once per HeartbeatTask. A
                // missing string means false, and Boolean.valueOf gives true only for "true",
                // ignoring case.
                if (heartbeat.sendFirstOpenEvt == null) {
                    if (heartbeat.registry.getString(DataKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, (String)null) == null) {
                        heartbeat.sendFirstOpenEvt = false;
                    }
                    else {
                        heartbeat.sendFirstOpenEvt = Boolean.valueOf(heartbeat.registry.getString(DataKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, (String)null));
                    }
                }
                // On the very first run there is no stored date, so today's date is saved and used
                // as the previous date. The new-day branch below therefore does not fire on that
                // tick.
                if (CommonUtils.isNullOrEmpty(s)) {
                    heartbeat.registry.put(new DataUnit(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, format, 5, heartbeat.getClass().getName(), true));
                    heartbeat.prevDate = format;
                    s = format;
                }
                final StringBuilder append = new StringBuilder("Daily First Open... NOW : ").append(format).append(" , PREV : ");
                AbxLog.i(append.append(s).toString(), true);
                // A new day: store the date and mark the daily first open as pending
                if (!s.equals(format)) {
                    // The stored notification id is reset to an empty string before the new date
                    // is written.
                    heartbeat.registry.put(new DataUnit(DataKey.STRING_ABX_NOTIFICATION_ID, "", 5, heartbeat.getClass().getName(), true));
                    heartbeat.registry.put(new DataUnit(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, format, 5, heartbeat.getClass().getName(), true));
                    heartbeat.sendFirstOpenEvt = true;
                    heartbeat.registry.put(new DataUnit(DataKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, heartbeat.sendFirstOpenEvt.toString(), 5, heartbeat.getClass().getName(), true));
                    new SessionStarter(heartbeat.appContext).start();
                }
                // Example: a new day sets the flag while config is not loaded yet, so nothing is
                // sent and the persisted flag stays true for a later tick. The flag is cleared
                // before the paused check, so an event skipped while paused is dropped, not
                // deferred.
                if (SdkState.Holder.getInstance().configLoaded.get() && heartbeat.sendFirstOpenEvt) {
                    heartbeat.sendFirstOpenEvt = false;
                    heartbeat.registry.put(new DataUnit(DataKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, heartbeat.sendFirstOpenEvt.toString(), 5, heartbeat.getClass().getName(), true));
                    if (!SdkState.Holder.getInstance().paused.get()) {
                        final AbxEvent event = new AbxEvent("abx", "daily_first_open", null, 0L, 0L);
                        heartbeat.controller.logEvent(event);
                    }
                }
                heartbeat.prevDate = format;
            }
            catch (Exception ex) {
                AbxLog.e(Arrays.toString(ex.getStackTrace()), true);
            }
        }
    }
}
