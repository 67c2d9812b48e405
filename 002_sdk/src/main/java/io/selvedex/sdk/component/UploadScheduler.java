/*
 * Process-wide timer that periodically notifies its registered observers, which
 * EventPackagingFacade fills with EventBuffers. start creates the Timer only once; later calls do
 * nothing while it exists.
 */
package io.selvedex.sdk.component;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public final class UploadScheduler {

    public static final class InstanceHolder {

        public static UploadScheduler getInstance() {
            return INSTANCE;
        }

        private static final UploadScheduler INSTANCE = new UploadScheduler();
    }

    public int uploadIntervalSec = 30;
    /**
     * Computed once when the instance is built, so 30 gives 60000 ms; changing uploadIntervalSec
     * later alters neither this value nor a running timer.
     */
    public int uploadIntervalMs = (uploadIntervalSec * 2) * 1000;


    public Timer uploadTimer = null;


    ArrayList<IObserver<Void>> observers = new ArrayList<>();


    private UploadScheduler() {}


    public final void start() {

        if (uploadTimer == null) {
            uploadTimer = new Timer();
            TimerRegistry.InstanceHolder.getInstance().uploadTimer = uploadTimer;

            // The first run comes one full interval after start and then every interval after
            // that, on the Timer's own background thread.
            uploadTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    AbxLog.d("Trying to upload events every " + uploadIntervalMs / 1000 + " seconds.", true);
                    notifyObservers();
                }
            },uploadIntervalMs, uploadIntervalMs);
        }
    }


    public final void notifyObservers() {
        for (IObserver x : observers) {
            x.update(null);
        }
    }



}
