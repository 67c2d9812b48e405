/*
 * Holds packages of event logs waiting to be sent, persists them to the preference store and sends
 * them through an ActionListener. At construction it reloads the saved packages. Loading and
 * merging both flatten all events, keep at most the newest 1000 and regroup them into packages of
 * ten. A successful send records the package id, so a later enqueue of that id is ignored, and a
 * failed send is put back in the queue.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.core.data.ConfigKeys;
import io.selvedex.sdk.core.data.DataUnit;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.domain.model.ActionEvent;
import io.selvedex.sdk.domain.model.DrState;
import io.selvedex.sdk.domain.model.EventLog;
import io.selvedex.sdk.utils.SdkUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;

public final class PendingEventStore {
    /**
     * Package-private so that EventQueue can read its size for timed uploads.
     */
    Queue<ActionEvent> pendingQueue;
    /**
     * Kept only in memory, so it starts empty each time the store is created.
     */
    HashSet<String> sentPackageIds;

    private ActionListener sender;
    private DataRegistry preferenceStore;

    public PendingEventStore(final ActionListener sender, final DataRegistry preferenceStore) {
        this.preferenceStore = preferenceStore;
        this.sender = sender;
        this.pendingQueue = this.loadPending();
        AbxLog.d("getPreviousPackageQueue : " + this.pendingQueue.size(), true);
        this.sentPackageIds = new HashSet<>();
    }

    public void mergePackage(final ActionEvent actionEvent) {
        if (null == actionEvent) {
            return;
        }

        try {
            Queue<ActionEvent> mergedEvents = new ConcurrentLinkedQueue<>();
            Queue<ActionEvent> savedPackage = new ConcurrentLinkedQueue<>(this.pendingQueue);

            // The incoming package goes in front of the saved ones, so if the total exceeds 1000,
            // its events are the first to be trimmed.
            mergedEvents.offer(actionEvent);

            while (!savedPackage.isEmpty()) {
                mergedEvents.offer(savedPackage.poll());
            }

            this.pendingQueue = flattenAndTrim(mergedEvents);
            AbxLog.d("Merging v1 events and v2 events is finished. EventQueue Size : " + this.pendingQueue.size(), true);
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    public void saveToPreferences() {
        JSONArray jsonArray = new JSONArray();

        for (ActionEvent eventPackage : this.pendingQueue) {
            try {
                jsonArray.put(eventPackage.toJson());
            } catch (JSONException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        }

        // Stores the serialized packages under the unsent-packages key; a package that fails to
        // serialize is left out of the saved copy.
        this.preferenceStore.updateUnit(new DataUnit(ConfigKeys.STRING_UNSENT_EVENTPACKAGES, jsonArray.toString(),
                5, this.getClass().getName(), true));
    }

    private Queue<ActionEvent> loadPending() {
        String savedPackage = this.preferenceStore.getString(ConfigKeys.STRING_UNSENT_EVENTPACKAGES, null);
        // A missing saved value, or one that cannot be parsed, yields an empty queue.
        if (null == savedPackage) {
            return new ConcurrentLinkedQueue<>();
        }

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(savedPackage);
        } catch (JSONException e) {
            AbxLog.d(Arrays.toString(e.getStackTrace()), true);
        }

        if (null == jsonArray) {
            return new ConcurrentLinkedQueue<>();
        }

        final Queue<ActionEvent> eventQueue = new ConcurrentLinkedQueue<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                ActionEvent eventPackage;
                if (null != (eventPackage = ActionEvent.fromJson(jsonArray.getJSONObject(i)))) {
                    eventQueue.offer(eventPackage);
                }
            }
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        return flattenAndTrim(eventQueue);
    }

    /**
     * (1) flatten queue and discard old events over 1000
     * (2) regroup events
     */
    private static Queue<ActionEvent> flattenAndTrim(Queue<ActionEvent> eventIter) {
        Queue<EventLog> eqe = new ConcurrentLinkedQueue<>();
        for (final ActionEvent ep : eventIter) {
            eqe.addAll(ep.events);
        }

        // Drops events from the head, the ones listed first; for example, 1012 events lose their
        // first 12.
        while (eqe.size() > 1000) {
            eqe.poll();
        }
        return batchEvents(eqe);
    }

    /**
     * EventLog 를 10개 단위의 ActionEvent 로 묶는다.
     */
    private static Queue<ActionEvent> batchEvents(final Queue<EventLog> iqe) {
        final Queue<ActionEvent> oqe = new ConcurrentLinkedQueue<>();

        Queue<EventLog> tempQueue = new ConcurrentLinkedQueue<>();
        for (final EventLog event : iqe) {
            tempQueue.add(event);
            // For example, 23 events give packages of 10, 10 and 3.
            if (tempQueue.size() == 10) {
                oqe.add(new ActionEvent(tempQueue));
                tempQueue = new ConcurrentLinkedQueue<>();
            }
        }
        if (!tempQueue.isEmpty()) {
            oqe.add(new ActionEvent(tempQueue));
        }

        return oqe;
    }

    public void enqueuePackage(final ActionEvent actionEvent) {
        // Filters out packages already confirmed as sent, so a re-enqueued duplicate is not sent
        // twice.
        if (!sentPackageIds.contains(actionEvent.id)) {
            this.pendingQueue.offer(actionEvent);
        }
    }

    private void dispatchPackage(final ActionEvent actionEvent) {
        ActionListener.ActionCallback actionCallback = new ActionListener.ActionCallback() {
            @Override
            public void onSuccess(ActionEvent actionEvent) {
                sentPackageIds.add(actionEvent.id);
            }

            @Override
            public void onFailure(ActionEvent actionEvent) {
                // When the sender calls back synchronously, as EventSender does, this re-adds to
                // pendingQueue while uploadPending's loop is still running.
                enqueuePackage(actionEvent);
            }
        };

        this.sender.register(actionEvent, actionCallback);
    }

    public void uploadPending() {
        // Nothing is sent while the stored DrState is NOT_SYNCED; the packages stay queued.
        if (DrState.NOT_SYNCED == SdkUtils.getDrState(this.preferenceStore)) {
            AbxLog.d("Initializing restart not synced! Cannot send events.", true);
            return;
        }

        // Fixing the count first means that packages re-queued by failures in this pass wait for
        // the next call rather than looping forever. For example, with no network every package
        // fails and goes back exactly once.
        final int size = this.pendingQueue.size();
        for (int i = 0; i < size; i++) {
            this.dispatchPackage(this.pendingQueue.poll());
        }
    }
}
