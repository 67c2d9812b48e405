/*
 * Collects event logs in memory and hands them to PendingEventStore as packages. Full batches of
 * ten are packaged as events arrive, an event the filter marks for flushing packages everything
 * and triggers an upload, and each upload-scheduler tick also flushes. forceUpload packages and
 * persists without sending, and uploadOnTimer starts the scheduler and may run an UploadRunnable
 * at once.
 */
package io.selvedex.sdk.component;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import io.selvedex.sdk.core.base.EventFilter;
import io.selvedex.sdk.domain.model.ActionEvent;
import io.selvedex.sdk.domain.model.EventLog;

public final class EventQueue implements IObserver {
    private PendingEventStore pendingUploader;
    private Queue<EventLog> queue;
    private int batchSize = 10;
    private EventFilter eventFilter;

    public EventQueue(final PendingEventStore pendingUploader, final EventFilter eventFilter) {
        this.pendingUploader = pendingUploader;
        this.eventFilter = eventFilter;
        this.queue = new ConcurrentLinkedQueue<>();
        // Registers with the shared scheduler, whose timer ticks call update(), which flushes.
        EventUploadScheduler.SingletonHolder.getInstance().observers.add(this);
    }

    public synchronized void enqueue(final EventLog eventLog) {
        if (null == this.queue) {
            this.queue = new ConcurrentLinkedQueue<>();
        } else {
            // Packages a queue that an earlier call already filled to batchSize, so it is emptied
            // before the new event joins it.
            this.uploadIfBatchFull();
        }
        this.queue.add(eventLog);

        // For example, with batchSize 10 the tenth ordinary event packages all ten, while a
        // flush-marked event packages whatever is queued, even a single event, and starts sending.
        if (eventFilter.shouldFlush(eventLog.eventName)) {
            this.flush();
        } else {
            this.uploadIfBatchFull();
        }
    }

    public void flush() {
        this.uploadAll();
    }

    public void uploadOnTimer() {
        PendingEventStore pendingStore = this.pendingUploader;
        Runnable runnable = new UploadRunnable(pendingStore);
        EventUploadScheduler scheduler = EventUploadScheduler.SingletonHolder.getInstance();
        Queue<ActionEvent> pendingQueue = pendingStore.pendingQueue;

        AbxLog.d("EventQueue size : " + pendingQueue.size(), true);
        scheduler.start();
        if (pendingQueue.peek() != null &&
                pendingQueue.size() >= scheduler.maxBatchSize / 10) {
            AbxLog.d("Trying to upload " + scheduler.maxBatchSize + " events.", true);
            runnable.run();
        }
    }

    public void forceUpload() {
        if (null == this.queue) {
            this.queue = new ConcurrentLinkedQueue<>();
        }

        if (this.queue.size() > 0) {
            // Unlike uploadAll, this only saves the pending packages to preferences and does not
            // send them.
            this.pendingUploader.enqueuePackage(new ActionEvent(this.queue));
            this.pendingUploader.saveToPreferences();
            this.queue = new ConcurrentLinkedQueue<>();
        } else {
            this.pendingUploader.saveToPreferences();
        }
    }

    private synchronized void uploadAll() {
        if (null == this.queue) {
            return;
        }

        synchronized (this.queue) {
            if (this.queue.size() > 0) {
                this.pendingUploader.enqueuePackage(new ActionEvent(this.queue));
                // Sends pending packages even when the in-memory queue is empty, so packages
                // re-queued by earlier failures are retried.
                this.pendingUploader.uploadPending();
                this.queue = new ConcurrentLinkedQueue<>();
            } else {
                this.pendingUploader.uploadPending();
            }
        }
    }

    private void uploadIfBatchFull() {
        if (null == this.queue) {
            return;
        }

        synchronized (this.queue) {
            if (this.queue.size() >= this.batchSize) {
                this.pendingUploader.enqueuePackage(new ActionEvent(this.queue));
                this.queue = new ConcurrentLinkedQueue<>();
            }
        }
    }

    @Override
    public void update(final Object model) {
        this.flush();
    }
}
