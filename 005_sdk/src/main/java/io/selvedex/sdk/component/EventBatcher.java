/*
 * Collects events into batches of up to ten and hands each finished batch to PackageQueue as one
 * EventPackage. flush queues the batch and saves the queue to storage. flushNow queues it and
 * sends everything pending. Any observer update, such as an SdkState notification, triggers
 * flushNow.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.EventPackage;

import java.util.ArrayList;

public final class EventBatcher implements IObserver {

    private ArrayList<Event> batch = null;
    private int batchSize = 10;

    public PackageQueue queue;

    public EventBatcher(PackageQueue queue) throws BatchException {
        this.queue = queue;
    }

    /**
     * A full batch is queued before the new event goes in, then checked again after it. For
     * example, when the 10th event is added without flushNow, the 10 events become one package and
     * the next add starts a fresh list.
     */
    public final synchronized void add(Event event, boolean flushNow) {
        if (batch == null) {
            batch = new ArrayList<>(batchSize);
        } else {
            flushIfFull();
        }
        batch.add(event);
        if (flushNow) {
            flushNow();
        } else {
            flushIfFull();
        }
    }

    /**
     * Enqueues and saves to storage but sends nothing, unlike flushNow. It is synchronized.
     */
    public final synchronized void flush() {
        if (batch == null) {
            batch = new ArrayList<>(batchSize);
        }
        if (batch.size() > 0) {
            queue.enqueue(new EventPackage(batch));
            queue.persist();
            batch = new ArrayList<>(batchSize);
        } else {
            queue.persist();
        }
    }

    public final synchronized void flushNow() {
        // Before the first add nothing is queued or sent here, not even packages already pending
        // in the queue.
        if (batch == null) return;
        synchronized (batch) {
            if (batch.size() > 0) {
                queue.enqueue(new EventPackage(batch));
                queue.flushPending();
                batch = new ArrayList<>(batchSize);
            } else {
                queue.flushPending();
            }
        }
    }

    private void flushIfFull() {
        if (batch == null) return;
        synchronized (batch) {
            if (batch.size() >= batchSize) {
                queue.enqueue(new EventPackage(batch));
                batch = new ArrayList<>(batchSize);
            }
        }
    }

    @Override
    public final void update(Object data) {
        flushNow();
    }

    public static final class BatchException extends Exception {

    }

}
