/*
 * Holds the queue of event packages waiting to be sent, sends them through the network client, and
 * saves them to storage so unsent ones survive a restart. On construction, loadPersisted reads the
 * stored JSON, and repackage regroups its events into packages of at most 10, keeping only the
 * newest 1000 events. uploadPending drains the queue, and UploadFailureCallback puts any package
 * that fails back in. persistUnsent writes the current queue back under the same storage key that
 * loadPersisted reads.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data.EventPackage;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.InitStatus;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.registry.StorageCommand;
import io.selvedex.sdk.registry.StorageKey;
import io.selvedex.sdk.storage.Storage;
import io.selvedex.sdk.util.StateUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventUploader {

    public Queue<EventPackage> packages;
    public NetworkClient network;
    public Storage storage;
    /**
     * Package ids checked before queueing; callers skip offering any package whose id is in this
     * set.
     */
    public HashSet<String> seenIds;

    public EventUploader(NetworkClient network, Storage storage) {
        this.storage = storage;
        this.network = network;
        packages = loadPersisted();
        AbxLog.d("getPreviousPackageQueue : " + packages.size(), true);
        seenIds = new HashSet<String>();
    }

    /**
     * Persists the queued packages so that loadPersisted() can restore them on the next start.
     */
    public void persistUnsent() {
        JSONArray unsent = new JSONArray();
        for (EventPackage eventPackage : packages) {
            try {
                JSONObject packageJson = new JSONObject();
                JSONArray events = new JSONArray();
                // Null events are skipped. A package whose JSON cannot be built is left out of the
                // stored array while the others are kept.
                for (Event event : eventPackage.events) {
                    if (event != null) {
                        events.put(event.getJson());
                    }
                }
                // Each package is stored as an object whose eventModels array holds the events'
                // JSON, the form loadPersisted later passes to EventPackage.fromJson.
                packageJson.put("eventModels", events);
                unsent.put(packageJson);
            } catch (JSONException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        }
        String data = unsent.toString();
        storage.execute(new StorageCommand(
                StorageKey.STRING_UNSENT_EVENTPACKAGES,
                data,
                5,
                EventUploader.class.getName(),
                true));
    }

    /**
     * Uploads all queued packages.
     * A package whose upload fails is put back into the queue by UploadFailureCallback.
     */
    public void uploadPending(Completion<Result<Empty>> completion) {
        if (StateUtils.getInitStatus(this.storage) == InitStatus.INIT_RESTART_NOT_SYNCED) {
            AbxLog.d("Initializing restart not synced! Cannot send events.", true);
            completion.handle(Error.of("Initializing restart not synced! Cannot send events."));
            return;
        }

        // The size is read once and exactly that many packages are polled, so packages put back by
        // failure callbacks during the loop wait for the next call instead of being retried at
        // once.
        int size = packages.size();
        if (size == 0) {
            completion.handle(Success.empty());
            return;
        }

        for (int i = 0; i < size; i++) {
            EventPackage p = packages.poll();

            // When the transmission fails, the package goes back to the queue again.
            NetworkClient.UploadCallback callback = new UploadFailureCallback(this, completion);

            // Each package gets its own callback, so the completion can be called once per failed
            // package.
            network.upload(p, callback);
        }
    }

    public final Queue<EventPackage> loadPersisted() {

        String serialized = storage.getString(StorageKey.STRING_UNSENT_EVENTPACKAGES, null);
        // Both a missing stored value and unparsable JSON yield an empty queue.
        if (serialized == null) {
            return new ConcurrentLinkedQueue<>();
        }

        JSONArray unsent = null;
        try {
            unsent = new JSONArray(serialized);
        } catch (JSONException e) {
            AbxLog.d(Arrays.toString(e.getStackTrace()), true);
        }

        Queue<EventPackage> previous = null;
        if (unsent != null) {
            previous = new ConcurrentLinkedQueue<>();
            try {
                for (int i = 0; i < unsent.length(); i++) {
                    JSONObject packageJson = unsent.getJSONObject(i);
                    EventPackage pack = EventPackage.fromJson(packageJson);
                    if (pack != null) {
                        previous.offer(pack);
                    }
                }
            } catch (Exception e) {
                // stop reading, keep the packages restored so far
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        } else {
            return new ConcurrentLinkedQueue<>();
        }

        previous = repackage(previous);
        return previous;
    }

    public final Queue<EventPackage> repackage(Queue<EventPackage> oldPackages) {

        // gather all events
        Queue<Event> results = new ConcurrentLinkedQueue<>();
        for (EventPackage pack : oldPackages) {
            results.addAll(pack.events);
        }

        // only last 1000 is needed.
        while (results.size() > 1000) {
            // poll removes from the head, so the oldest events go first; for example, 1205
            // gathered events lose their first 205.
            results.poll();
        }

        // create queue of EventPackage that has up to 10 events each.
        Queue<EventPackage> packages = new ConcurrentLinkedQueue<>();
        Queue<Event> newPack = new ConcurrentLinkedQueue<>();
        // Events are cut into packages of 10 in order, with the remainder forming a last, smaller
        // package: 25 events become packages of 10, 10 and 5.
        for (Event result : results) {
            newPack.add(result);
            if (newPack.size() == 10) {
                packages.add(new EventPackage(newPack));
                newPack = new ConcurrentLinkedQueue<>();
            }
        }
        if (!newPack.isEmpty()) {
            packages.add(new EventPackage(newPack));
        }
        return packages;
    }
}
