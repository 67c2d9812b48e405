/*
 * Collects tracked events in memory and moves them into the uploader's package queue in groups. It
 * sends them on demand, when an immediate event arrives, or each time the shared scheduler's timer
 * fires. Events enter through addEvent. packageIfFull turns a buffer of 10 or more events into one
 * package. flush packages whatever is buffered and then asks the uploader to send every queued
 * package. packageAndUpload packages and persists without sending. After each packaging the buffer
 * is replaced by a fresh queue, and a package whose id is already in the uploader's seenIds is
 * dropped instead of queued.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.config.EventConfig;
import io.selvedex.sdk.data.EventPackage;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.Result;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EventBuffer implements IObserver<Void> {

    public Queue<Event> eventBuffer;

    public EventUploader uploader;
    public EventConfig eventConfig;

    public EventBuffer(EventUploader uploader, EventConfig eventConfig) {
        this.uploader = uploader;
        this.eventConfig = eventConfig;
        eventBuffer = new ConcurrentLinkedQueue<>();
        // Registering here means update, and so flushAll, runs on each scheduler timer tick once
        // startTimer has been called.
        EventScheduler.getInstance().addObserver(this);
    }

    public synchronized void addEvent(Event event) {

        // A null buffer is recreated, and the full-check is skipped because the new queue is
        // empty.
        if (eventBuffer == null) {
            eventBuffer = new ConcurrentLinkedQueue<>();
        } else {
            // package the buffered events first if the buffer is already full
            packageIfFull();
        }

        eventBuffer.add(event);

        // Events named in immediateEvents are sent at once with a completion that ignores the
        // result. Other events only trigger packaging, so with 9 buffered events the 10th add
        // produces a package.
        if (eventConfig.immediateEvents.contains(event.name)) {
            flush(result -> {
            });
        } else {
            packageIfFull();
        }

    }

    public void flushAsync(Completion<Result<Empty>> completion) {
        flush(completion);
    }

    public void uploadIfReady() {
        UploadTask task = new UploadTask(uploader);
        EventScheduler scheduler = EventScheduler.InstanceHolder.instance;
        Queue<EventPackage> packages = uploader.packages;
        AbxLog.d("EventQueue size : " + packages.size(), true);
        // start the periodic upload timer if it is not running yet
        scheduler.startTimer();
        // upload right away if there are enough queued packages
        if (packages.peek() != null && packages.size() >= scheduler.batchSize / 10) {
            AbxLog.d("Trying to upload " + scheduler.batchSize + " events.", true);
            task.run();
        }
    }

    /**
     * Send asynchronous requests unconditionally
     */
    public void flushAll() {
        flush(result -> {
        });
    }

    public synchronized void packageAndUpload() {
        if (eventBuffer == null) {
            eventBuffer = new ConcurrentLinkedQueue<>();
        }
        int size = eventBuffer.size();
        if (size > 0) {
            EventPackage pack = new EventPackage(eventBuffer);
            if (!uploader.seenIds.contains(pack.id)) {
                uploader.packages.offer(pack);
            }
            // Persisting happens in both branches, so the stored unsent packages match the queue
            // even when nothing new was buffered.
            uploader.persistUnsent();
            eventBuffer = new ConcurrentLinkedQueue<>();
        } else {
            uploader.persistUnsent();
        }
    }

    /**
     * Called periodically by the scheduler; flushes all buffered events.
     */
    @Override
    public void update(Void data) {
        flushAll();

    }

    public final synchronized void flush(Completion<Result<Empty>> completion) {
        if (eventBuffer == null) {
            completion.handle(Error.of("eventBuffer is null"));
        } else {
            synchronized (eventBuffer) {
                if (eventBuffer.size() > 0) {
                    EventPackage pack = new EventPackage(eventBuffer);
                    if (!uploader.seenIds.contains(pack.id)) {
                        uploader.packages.offer(pack);
                    }
                    // The completion is passed to uploadPending. It reports an error when
                    // initialization is not synced, success when the queue is empty, and an error
                    // for each failed package.
                    uploader.uploadPending(completion);
                    eventBuffer = new ConcurrentLinkedQueue<>();
                } else {
                    uploader.uploadPending(completion);
                }
            }
        }
    }

    /**
     * Create EventPackage only when the event buffer limit count is reached.
     */
    public final void packageIfFull() {
        if (eventBuffer == null) {
            return;
        }
        synchronized (eventBuffer) {
            int size = eventBuffer.size();
            // if event buffer holds at least 10 events, put to uploader's queue
            if (size >= 10) {
                EventPackage pack = new EventPackage(eventBuffer);
                if (!uploader.seenIds.contains(pack.id)) {
                    uploader.packages.offer(pack);
                }
                eventBuffer = new ConcurrentLinkedQueue<>();
            }
        }
    }
}
