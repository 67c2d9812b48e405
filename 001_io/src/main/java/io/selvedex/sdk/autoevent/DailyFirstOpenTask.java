/*
 * Emits at most one daily_first_open event per local calendar day. A Timer owned by
 * DailyFirstOpenTimer runs it, and it reads and writes that object's fields as shared state. Each
 * run compares today's yyyyMMdd string with the date kept in storage. A change marks a send as
 * pending, persists that, and requests the app config. The pending flag is consumed only once
 * flags report a started session, so the event can wait across runs until then.
 */
package io.selvedex.sdk.autoevent;

import static io.selvedex.sdk.param.DataKey.STRING_ABX_NOTIFICATION_ID;
import static io.selvedex.sdk.param.DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE;
import static io.selvedex.sdk.param.DataKey.STRING_SEND_DAILY_FIRST_OPEN_EVT;

import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.helper.MiscUtils;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.data.TrackedEvent;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.TimerTask;

public class DailyFirstOpenTask extends TimerTask {
    public final DailyFirstOpenTimer timer;
    public DailyFirstOpenTask(DailyFirstOpenTimer timer) {
        this.timer = timer;
    }

    @Override
    public void run(){
        // When the whole SDK or this session state is stopped, nothing happens, not even the
        // in-app message fetch at the end.
        if (!MiscUtils.isSdkAllStopped(timer.storage) && !timer.flags.isStopped.get()) {
            try {
                timer.prevDate = timer.storage.getString(STRING_DAILY_FIRST_OPEN_PREV_DATE, null);

                String today = MiscUtils.formatWithLocalZone("yyyyMMdd");
                String prevDate = timer.prevDate;
                // sentToday is loaded from storage only on first use, and a missing value counts
                // as false, so a fresh install starts with no pending event.
                if (timer.sentToday == null) {
                    DataRegistry registry = timer.storage;
                    DataKey dataKey = STRING_SEND_DAILY_FIRST_OPEN_EVT;
                    if (registry.getString(dataKey, null) == null) {
                        timer.sentToday = false;
                    } else {
                        timer.sentToday = Boolean.valueOf(registry.getString(dataKey, null));
                    }
                }

                // With no stored date, the first run records today, so that run is never treated
                // as a new day.
                if (CommonUtils.isNullOrEmpty(prevDate)){
                    timer.storage.put(new TypedParam(STRING_DAILY_FIRST_OPEN_PREV_DATE, today, 5, DailyFirstOpenTimer.class.getName(), true));
                    prevDate = today;
                    timer.prevDate = today;
                }

                AbxLog.i("Daily First Open... NOW : " + today + " , PREV : " + prevDate, true);

                // A stored value holding yesterday's yyyyMMdd string differs from today's and
                // marks a new day; a second run on the same day finds equal strings and does not.
                boolean isNewDay = !prevDate.equals(today);


                if (isNewDay) {
                    timer.storage.put(new TypedParam(STRING_ABX_NOTIFICATION_ID, "", 5, DailyFirstOpenTimer.class.getName(), true));
                    timer.storage.put(new TypedParam(STRING_DAILY_FIRST_OPEN_PREV_DATE, today, 5, DailyFirstOpenTimer.class.getName(), true));
                    timer.sentToday = true;
                    timer.storage.put(new TypedParam(STRING_SEND_DAILY_FIRST_OPEN_EVT, timer.sentToday.toString(), 5, DailyFirstOpenTimer.class.getName(), true));
                    timer.queue.requestAppConfig(new LogListener(timer));
                }

                // The flag is cleared and persisted before the pause check, so a pending event
                // found while the SDK is paused is dropped rather than kept for a later run.
                if (timer.flags.isSessionStarted.get() && timer.sentToday) {
                    timer.sentToday = false;
                    timer.storage.put(new TypedParam(STRING_SEND_DAILY_FIRST_OPEN_EVT, timer.sentToday.toString(), 5, DailyFirstOpenTimer.class.getName(), true));
                    if (!MiscUtils.isSdkPaused(timer.storage)) {
                        TrackedEvent trackedEvent = new TrackedEvent("abx", "daily_first_open", null, 0, 0);
                        for (IObserver<TrackedEvent> o : timer.observers) {
                            o.update(trackedEvent);
                        }
                    }
                }

                timer.prevDate = today;

                // This fetch runs on every run that passes the stop checks, not only on a new day.
                SelveDexRm.fetchInAppMessage(new InAppMessageCompletion(timer));
            } catch (Exception e) {
                AbxLog.e(e, true);
            }
        }
    }
}
