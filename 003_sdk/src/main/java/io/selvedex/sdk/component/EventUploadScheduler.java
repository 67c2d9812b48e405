/*
 * Runs a process-wide timer that periodically tells its registered observers to flush. start()
 * creates the timer only once; the first tick comes after uploadIntervalMs and then one follows
 * every uploadIntervalMs (60000, so every 60 seconds) on the timer's thread. The singleton adds
 * itself to CompositeStoppable, so releasing the components stops the timer and drops all
 * observers.
 */
package io.selvedex.sdk.component;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public final class EventUploadScheduler implements Stoppable {
    private Timer timer;
    public int maxBatchSize = 30;
    public int uploadIntervalMs = 60000;
    ArrayList<IObserver<Void>> observers;

    private EventUploadScheduler() {
        this.observers = new ArrayList<>();

        CompositeStoppable.SingletonHolder.getInstance().add(this);
    }

    public synchronized void start() {
        if (null != timer) {
            return;
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                AbxLog.d("Trying to upload events every " + (uploadIntervalMs / 1000) + " seconds.", true);
                notifyObservers();
            }
        }, uploadIntervalMs, uploadIntervalMs);
    }

    public void notifyObservers() {
        for (IObserver observer : observers) {
            observer.update(null);
        }
    }

    @Override
    public synchronized void stop() {
        // If the timer was never started, stop returns early and the observers stay registered.
        if (this.timer == null) return;
        this.timer.cancel();
        this.timer = null;
        this.observers.clear();
    }

    public static final class SingletonHolder {
        private static final EventUploadScheduler INSTANCE = new EventUploadScheduler();

        public static EventUploadScheduler getInstance() {
            return INSTANCE;
        }
    }
}
