/*
 * Groups events into batches of up to ten and passes them to an EventPackageQueue. addEvent
 * buffers each event and packages a full buffer. It sends at once when the UploadPolicy marks the
 * event name as immediate. The constructor subscribes to the shared UploadScheduler, whose ticks
 * call update and so flush and send. flushAll packages the buffer and persists the queue without
 * sending.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.collector.UploadPolicy;
import io.selvedex.sdk.domain.event.EventBatch;
import io.selvedex.sdk.domain.event.EventModel;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class EventBatcher implements IObserver {
    private EventPackageQueue packageQueue;
    private UploadPolicy storage;
    private Queue<EventModel> pendingEvents = null;
    private int maxBatchSize = (int) (10);

    public EventBatcher(EventPackageQueue packageQueue, UploadPolicy storage) {
        this.packageQueue = packageQueue;
        this.storage = storage;
        UploadScheduler.UploadSchedulerHolder.getInstance().observers.add(this);
    }

    public final synchronized void addEvent(EventModel event) {
        if (pendingEvents == null) {
            pendingEvents = new ConcurrentLinkedQueue<EventModel>();
        } else {
            // Checking before the add packages a buffer already at ten or more, so the new event
            // starts a fresh batch.
            flushIfFull();
        }
        pendingEvents.add(event);
        // Some events are sent right away instead of waiting for a full batch
        if (storage.shouldSendImmediately(event.eventName)) {
            flush();
        } else {
            // With maxBatchSize 10, the tenth event brings the size to 10 and the ten events
            // become one queued batch, which is sent only by a later flush.
            flushIfFull();
        }
    }

    public final void tryUpload() {
        flush();
    }

    public final void uploadIfReady() {
        EventPackageQueue queue = packageQueue;
        Runnable uploadTask = new Runnable() {
            @Override
            public void run() {
                queue.sendAll();
            }
        };
        UploadScheduler scheduler = UploadScheduler.UploadSchedulerHolder.getInstance();
        Queue<EventBatch> eventQueue = queue.eventQueue;
        AbxLog.d("EventQueue size : " + eventQueue.size(), true);
        // Starts the shared timer on first use, then sends now only if at least uploadCount / 10
        // batches are waiting; the default 30 means 3 batches.
        scheduler.startTimer();
        if (eventQueue.peek() != null && eventQueue.size() >= scheduler.uploadCount / 10) {
            AbxLog.d("Trying to upload " + scheduler.uploadCount + " events.", true);
            uploadTask.run();
        }
    }

    public final void flushAll() {
        if (pendingEvents == null) {
            pendingEvents = new ConcurrentLinkedQueue<>();
        }
        if (pendingEvents.size() > 0) {
            packageQueue.enqueue(new EventBatch(pendingEvents));
            packageQueue.persistQueue();
            pendingEvents = new ConcurrentLinkedQueue<>();
        } else {
            packageQueue.persistQueue();
        }
    }

    /**
     * Once the buffer exists this calls sendAll even when the buffer is empty, so batches already
     * waiting still go out; before the first addEvent it returns without sending.
     */
    private synchronized void flush() {
        if (pendingEvents == null) {
            return;
        }

        synchronized (pendingEvents) {
            if (pendingEvents.size() > 0) {
                packageQueue.enqueue(new EventBatch(pendingEvents));
                packageQueue.sendAll();
                pendingEvents = new ConcurrentLinkedQueue<>();
            } else {
                packageQueue.sendAll();
            }
        }
    }

    private void flushIfFull() {
        if (pendingEvents == null) {
            return;
        }

        synchronized (pendingEvents) {
            if (pendingEvents.size() >= maxBatchSize) {
                packageQueue.enqueue(new EventBatch(pendingEvents));
                pendingEvents = new ConcurrentLinkedQueue<>();
            }
        }
    }

    @Override
    public final void update(Object data) {
        tryUpload();
    }
}
