/*
 * Runs one process-wide timer that calls update(null) on each registered observer every
 * intervalMillis (default 60 seconds, with the first run after one full interval). EventBuffer
 * uses these calls to flush buffered events. startTimer only creates a timer when none exists, and
 * stop cancels and clears it so a later startTimer can begin again.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

// 주기를 갖고 request를 보내기 위함. => 로그 전송에 사용
public class EventScheduler implements Stoppable {

    /**
     * The nested holder class creates the singleton on first access, relying on the JVM's class
     * initialization.
     */
    public static class InstanceHolder {
        public static final EventScheduler instance = new EventScheduler();
    }

    public static EventScheduler getInstance() {
        return InstanceHolder.instance;
    }

    public int batchSize = 30; // number of events to upload at once
    public int intervalMillis = 60 * 1000; // how often to check
    public ArrayList<IObserver<Void>> observers;
    public Timer timer;

    public EventScheduler() {
        observers = new ArrayList<>();
        AppLifecycle.getInstance().register(this);
    }

    public void addObserver(IObserver<Void> observer) {
        observers.add(observer);
    }

    @Override
    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            // Clearing the reference lets startTimer create a new Timer, since a cancelled Timer
            // cannot schedule tasks again.
            timer = null;
        }
    }

    public final synchronized void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    AbxLog.d("Trying to upload events every " + (intervalMillis / 1000) + " seconds.", true);
                    for (IObserver<Void> observer : observers) {
                        observer.update(null);
                    }
                }
            }, intervalMillis, intervalMillis);
        }
    }
}
