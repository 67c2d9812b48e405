/*
 * Drives periodic uploads: one process-wide instance runs a timer that calls update(null) on every
 * subscribed observer. EventBatcher answers each call by sending its queued batches. The instance
 * registers with LifecycleRegistry, so a global stop cancels the timer.
 */
package io.selvedex.sdk.component;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public final class UploadScheduler implements SessionApi {
    public int uploadCount = 30;
    public int uploadIntervalMs = 60000;
    ArrayList<IObserver<Void>> observers = new ArrayList<>();
    private Timer timer;

    private UploadScheduler () {
        LifecycleRegistry.LifecycleRegistryHolder.getInstance().register(this);
    }

    /**
     * Only the first call creates the timer; with the default 60000 ms the first tick comes after
     * 60 seconds, then every 60 seconds.
     */
    public final void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    AbxLog.d("Trying to upload events every " + uploadIntervalMs / 1000 + " seconds.", true);
                    notifyObservers();
                }
            }, uploadIntervalMs, uploadIntervalMs);

        }
    }

    public final void notifyObservers() {
        Iterator iterator = observers.iterator();

        while(iterator.hasNext()) {
            ((IObserver) iterator.next()).update(null);
        }

    }

    @Override
    public final void stop() {
        // Observers are cleared only when a timer was running, and after stop a later startTimer
        // creates a new timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
            observers.clear();
        }
    }

    public static final class UploadSchedulerHolder {
        private static final UploadScheduler INSTANCE = new UploadScheduler();
        public static UploadScheduler getInstance() {
            return INSTANCE;
        }
    }
}
