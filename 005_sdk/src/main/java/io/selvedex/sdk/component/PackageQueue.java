/*
 * Keeps EventPackages waiting to be sent in a concurrent queue and mirrors them to LocalStore. The
 * constructor restores packages saved earlier, and persist writes the current queue back as a JSON
 * array. flushPending passes each package to the EventSender: a success records its id, and a
 * failure puts it back in the queue.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.data.local.LocalStore;
import io.selvedex.sdk.data.store.DataEntry;
import io.selvedex.sdk.data.store.DataKeys;
import io.selvedex.sdk.domain.model.EventPackage;

import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;

public final class PackageQueue {

    public Queue<EventPackage> packageQueue;
    /**
     * Ids of packages reported as sent; enqueue ignores them so a delivered package is not queued
     * again. This set lives only in memory and starts empty with each new queue.
     */
    HashSet<String> sentIds;

    private EventSender sender;
    private LocalStore store;

    public PackageQueue(EventSender sender, LocalStore store) {
        this.store = store;
        this.sender = sender;
        packageQueue = loadPending();

        AbxLog.d("getPreviousPackageQueue : " + packageQueue.size(), true);
        sentIds = new HashSet<>();
    }


    // dump the packageQueue to persistent storage
    public final void persist() {
        JSONArray jArray = new JSONArray();
        // A package that fails to serialize is left out of the saved array but stays in the queue.
        for (EventPackage packaging : packageQueue) {
            try {
                jArray.put(packaging.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        DataEntry logs = new DataEntry(
                DataKeys.STRING_UNSENT_EVENTPACKAGES, jArray.toString(), 5, getClass().getName(), true
        );
        store.put(logs);
    }

    // load any pending requests from persistent storage
    private Queue<EventPackage> loadPending() {
        String s = store.getString(DataKeys.STRING_UNSENT_EVENTPACKAGES, null);
        // No saved value means a first run or nothing pending, and the queue starts empty.
        if (s == null) return new ConcurrentLinkedQueue<>();

        JSONArray jArray = null;
        try {
            jArray = new JSONArray(s);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jArray == null) return new ConcurrentLinkedQueue<>();

        Queue<EventPackage> restored = new ConcurrentLinkedQueue<>();
        try {
            for (int i = 0; i < jArray.length(); i++) {
                EventPackage object = EventPackage.fromJson( jArray.getJSONObject(i) );
                // Restoring stops at the first entry that cannot be rebuilt, and so does any
                // exception. Entries read before that are kept: with five saved entries and a bad
                // third one, two are restored.
                if (null == object) break;
                restored.offer(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (restored.isEmpty()) {
            return new ConcurrentLinkedQueue<>();
        }
        return restored;
    }

    public final void enqueue(EventPackage packaging) {
        if (!sentIds.contains(packaging.packageId)) {
            packageQueue.offer(packaging);
        }
    }

    private void send(final EventPackage packaging) {
        sender.send(
                packaging,
                new EventSender.SendCallback() {
                    @Override
                    public void onSuccess(EventPackage packaging) {
                        sentIds.add(packaging.packageId);
                    }

                    @Override
                    public void onFailure(EventPackage packaging) {
                        enqueue(packaging);
                    }
                }
        );
    }

    public final void flushPending() {
        // The size is read once, so packages put back by a synchronous failure callback are not
        // retried in the same pass. With three queued packages that all fail, three are polled,
        // three re-offered, and the loop ends. If the queue empties meanwhile, poll yields null,
        // which EventUploader.send rejects.
        int i = packageQueue.size();
        while (i > 0) {
            EventPackage packaging = packageQueue.poll();
            send(packaging);
            i--;
        }
    }

}
