/*
 * Drives periodic event uploads. startTimer schedules a java.util.Timer task that logs and then
 * calls update(null) on each observer added through addObserver, once per interval. cancelTimer
 * stops the task and the timer and clears both references, which lets a later startTimer build a
 * fresh timer. Calling startTimer while a timer is still referenced does nothing.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class EventUploadTimer {
    public int defaultIntervalSeconds = 30;
    /**
     * This is computed once at construction as 30 * 2 * 1000 = 60000 ms, so the task first runs
     * after 60 seconds and then every 60 seconds; changing defaultIntervalSeconds afterwards does
     * not update it.
     */
    public int uploadIntervalMillis = defaultIntervalSeconds * 2 * 1000;

    public Timer timer;
    public WeakReference<Timer> timerRef;
    public TimerTask timerTask;
    public WeakReference<TimerTask> timerTaskRef;
    public ArrayList<IObserver<Void>> observers;
    public EventUploadTimer() {
        this.observers = new ArrayList<>();
    }

    public void startTimer() {
        // A timer that is still referenced means one is already scheduled, so a second call does
        // not schedule twice.
        if (this.timerRef != null && this.timerRef.get() != null) {
            return;
        }

        this.timerRef = new WeakReference<>(new Timer());
        Timer timer = this.timerRef.get();
        this.timer = timer;
        synchronized (timer) {
            this.timerTaskRef = new WeakReference<>(new TimerTask() {
                @Override
                public void run() {
                    AbxLog.d("Trying to upload events after " + (uploadIntervalMillis / 1000) + " seconds.", true);
                    for (IObserver<Void> observer : observers) {
                        observer.update(null);
                    }
                }
            });

            this.timerTask = this.timerTaskRef.get();
            if (this.timer != null) {
                try {
                    // Timer.schedule throws if the timer was already cancelled or the task was
                    // already scheduled; the catch then tears everything down through cancelTimer.
                    this.timer.schedule(this.timerTask, this.uploadIntervalMillis, this.uploadIntervalMillis);
                } catch (Exception e) {
                    AbxLog.w(e, true);
                    cancelTimer();
                }
            }
        }
    }

    public void addObserver(IObserver<Void> observer) {
        observers.add(observer);
    }

    public void cancelTimer() {
        AbxLog.w("eventBusTimer is cancelled", true);
        try {
            // When the strong fields were cleared, this falls back to the weak references, so a
            // task or timer that is still reachable is still cancelled.
            if (this.timerTask == null && this.timerTaskRef != null) {
                this.timerTask = this.timerTaskRef.get();
            }

            if (this.timerTask != null) {
                this.timerTask.cancel();
                this.timerTask = null;
                this.timerTaskRef = null;
            }

            if (this.timer == null && this.timerRef != null) {
                this.timer = this.timerRef.get();
            }

            if (this.timer != null) {
                synchronized (this.timer) {
                    if (this.timer != null) {
                        this.timer.cancel();
                        // purge removes cancelled tasks from the timer's queue before the
                        // references are released.
                        this.timer.purge();
                        this.timer = null;
                        this.timerRef = null;
                    }
                }
            }

        } catch (Exception e) {
            AbxLog.w(e, true);
        }
    }
}
