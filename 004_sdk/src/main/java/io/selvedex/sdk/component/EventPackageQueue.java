/*
 * Holds the batches waiting for upload, saves them to storage and sends them through an
 * EventSender. The constructor restores and re-batches the saved queue. EventBatcher adds batches
 * with enqueue and calls sendAll or persistQueue. sendAll removes each batch it sends. onFailure
 * puts a failed batch back at the tail, while onSuccess records its id so enqueue refuses that
 * batch later.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.core.data.PreferenceEntry;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.domain.event.EventBatch;
import io.selvedex.sdk.domain.event.EventModel;
import io.selvedex.sdk.domain.event.SyncState;
import io.selvedex.sdk.utils.DeeplinkUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;

public final class EventPackageQueue {
    private DataRegistry storage;
    /**
     * Ids reported sent, kept only in memory and empty after each construction.
     */
    HashSet<String> sentIds;
    private EventSender uploader;
    Queue<EventBatch> eventQueue;
    public EventPackageQueue(EventSender uploader, DataRegistry storage) {
        this.storage = storage;
        this.uploader = uploader;

        eventQueue = loadQueue();
        AbxLog.d("getPreviousPackageQueue : " + eventQueue.size(), true);
        sentIds = new HashSet<>();
    }

    /**
     * Places newBatch ahead of the existing batches, then re-batches; on any exception eventQueue
     * is left unchanged.
     */
    public final void mergePackage(EventBatch newBatch) {
        if (newBatch == null) {
            return;
        }

        try {
            Queue<EventBatch> temp = new ConcurrentLinkedQueue<>();
            Queue<EventBatch> packageQueue = new ConcurrentLinkedQueue<>(eventQueue);
            temp.offer(newBatch);
            while (!packageQueue.isEmpty()) {
                temp.offer(packageQueue.poll());
            }

            // With newBatch at the head, its events are the first dropped when the total passes
            // 1000.
            eventQueue = compressPackages(temp);
            AbxLog.d("Merging v1 events and v2 events is finished. EventQueue Size : " + eventQueue.size(), true);
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    public final void persistQueue() {
        JSONArray array = new JSONArray();
        Iterator iterator = eventQueue.iterator();
        while (iterator.hasNext()) {
            EventBatch batch = (EventBatch) iterator.next();
            try {
                array.put(batch.toJson());
            } catch (JSONException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        }
        // A batch whose toJson throws is left out of the saved array but stays queued in memory.
        storage.put(new PreferenceEntry(DataKey.STRING_UNSENT_EVENTPACKAGES, array.toString(), 5, getClass().getName(), true));
    }

    /**
     * Nothing stored, or stored text that is not a JSON array, gives an empty queue. If one
     * element throws, the batches read before it are kept and the later ones are dropped.
     */
    private Queue<EventBatch> loadQueue() {
        String eventPackages = storage.getString(DataKey.STRING_UNSENT_EVENTPACKAGES, null);
        if (eventPackages == null) {
            return new ConcurrentLinkedQueue<>();
        } else {
            JSONArray eventArray = null;
            try {
                eventArray = new JSONArray(eventPackages);
            } catch (JSONException e) {
                AbxLog.d(Arrays.toString(e.getStackTrace()), true);
            }

            if (eventArray != null) {
                Queue<EventBatch> batchesQueue = new ConcurrentLinkedQueue<>();
                try {
                    for (int i = 0; i < eventArray.length(); i++) {
                        EventBatch restored;
                        if ((restored = EventBatch.fromJson(eventArray.getJSONObject(i))) != null) {
                            batchesQueue.offer(restored);
                        }
                    }
                } catch (Exception e) {
                    AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                }
                return compressPackages(batchesQueue);
            } else {
                return new ConcurrentLinkedQueue<>();
            }
        }
    }

    // Flattens all batches, keeps only the newest 1000 events and re-batches them
    private static Queue<EventBatch> compressPackages(Queue<EventBatch> batchesQueue) {
        Queue<EventModel> combined = new ConcurrentLinkedQueue<>();
        Iterator iterator = batchesQueue.iterator();

        EventBatch batch;
        while (iterator.hasNext()) {
            batch = (EventBatch) iterator.next();
            combined.addAll(batch.events);
        }

        // Polling removes from the head, so of 1005 events the first 5 in order are discarded.
        while (combined.size() > 1000) {
            combined.poll();
        }

        return chunkEvents(combined);
    }

    /**
     * Cuts events, in order, into batches of 10 plus a shorter last one: 23 events give batches of
     * 10, 10 and 3.
     */
    private static Queue<EventBatch> chunkEvents(Queue<EventModel> eventQueue) {
        Queue<EventBatch> newQueue = new ConcurrentLinkedQueue<>();
        Queue<EventModel> tempEventsQueue = new ConcurrentLinkedQueue<>();

        EventModel event;
        // The add in the loop header runs after the check, so a batch is cut only when an eleventh
        // event arrives, and no batch is ever empty.
        for(Iterator iterator = eventQueue.iterator(); iterator.hasNext(); tempEventsQueue.add(event)) {
            event = (EventModel) iterator.next();
            if (tempEventsQueue.size() == 10) {
                newQueue.add(new EventBatch(tempEventsQueue));
                tempEventsQueue = new ConcurrentLinkedQueue<>();
            }
        }

        if (!tempEventsQueue.isEmpty()) {
            newQueue.add(new EventBatch(tempEventsQueue));
        }

        return newQueue;
    }

    public final void enqueue(EventBatch batch) {
        if (!sentIds.contains(batch.batchId)) {
            eventQueue.offer(batch);
        }
    }

    private void send(EventBatch batch) {
        uploader.send(batch, new EventSender.SendCallback() {
            @Override
            public final void onSuccess(EventBatch sent) {
                sentIds.add(sent.batchId);
            }

            @Override
            public final void onFailure(EventBatch failed) {
                enqueue(failed);
            }
        });
    }

    public final void sendAll() {
        // While the state is NOT_SYNCED nothing is polled, so batches stay queued and can still be
        // persisted.
        if (DeeplinkUtils.getSyncState(storage) == SyncState.NOT_SYNCED) {
            AbxLog.d("Initializing restart not synced! Cannot send events.", true);
        } else {
            // The size is read once, so batches put back by onFailure during the loop are not
            // retried in the same pass.
            int size = eventQueue.size();
            for (int i = 0; i < size; ++i) {
                send(eventQueue.poll());
            }
        }
    }
}
