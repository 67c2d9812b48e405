/*
 * Holds the state shared by DailyFirstOpenTask runs: storage, session flags, the config queue, the
 * last seen date, the pending-send flag and the event observers. cancel stops the scheduled task
 * and the timer.
 */
package io.selvedex.sdk.autoevent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.config.S3ConfigHandler;
import io.selvedex.sdk.event.SessionState;
import io.selvedex.sdk.repository.AppComponents;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.data.TrackedEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DailyFirstOpenTimer {
    public WeakReference<Timer> timerRef;
    public Timer timer;
    public TimerTask task;
    public WeakReference<TimerTask> taskRef;
    public SessionState flags;
    public DataRegistry storage;
    public String prevDate = null;
    /**
     * Null until a task run loads it from storage; after that, true means a daily_first_open event
     * is pending.
     */
    public Boolean sentToday;
    public S3ConfigHandler queue;

    public List<IObserver<TrackedEvent>> observers;

    public DailyFirstOpenTimer(DataRegistry registry, AppComponents components, SessionState session, S3ConfigHandler queue) {
        this.storage = registry;
        this.flags = session;
        this.queue = queue;
        observers = new ArrayList<>();
    }

    public void addObserver(IObserver<TrackedEvent> observer) {
         this.observers.add(observer);
    }


    /**
     * Task and timer are each taken from the strong field or, if that is null, from the weak
     * reference. Whichever is found is cancelled and both of its references are cleared, so a
     * later call finds nothing and only logs.
     */
    public void cancel() {
        AbxLog.w("DailyFirstOpenTimer is cancelled", true);
        try {
            if (task == null && taskRef != null) {
                task = taskRef.get();
            }

            if (task != null) {
                task.cancel();
                task = null;
                taskRef = null;
            }

            if (timer == null && timerRef != null) {
                timer = timerRef.get();
            }

            if (timer != null) {
                synchronized (timer) {
                    if (timer != null) {
                        timer.cancel();
                        // purge removes the cancelled task from the timer's queue right after the
                        // timer itself is cancelled.
                        timer.purge();
                        timer = null;
                        timerRef = null;
                    }
                }
            }
        } catch (Exception e) {
            AbxLog.w(e, true);
        }
    }
}
