/*
 * Holds EventPackages waiting to be sent, persists them as a JSON array in DataRegistry, and
 * reloads them when constructed. EventBuffer feeds the queue through enqueue and triggers save or
 * sendAll. sendAll drains the packages present at call time into the EventSendingModule. The
 * sender's callback then either records the package id as sent or puts the package back for a
 * later pass. sentIds lives only in memory, so it starts empty each time a queue is built.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.configuration.SdkController2;
import io.selvedex.sdk.domain.model.DrState;
import io.selvedex.sdk.domain.model.EventPackage;
import io.selvedex.sdk.state.data.DataKey;
import io.selvedex.sdk.state.data.DataUnit;
import io.selvedex.sdk.repository.DataRegistry;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventQueue {

  private DataRegistry storage;
  /**
   * Ids of packages that the sender reported as delivered; enqueue refuses these, so a package
   * offered again after success is not sent twice.
   */
  HashSet<String> sentIds = null;
  private EventSendingModule sender = null;
  public Queue<EventPackage> pendingQueue;

  public EventQueue(EventSendingModule sender, DataRegistry storage) {
    this.storage = storage;
    this.sender = sender;
    this.pendingQueue = loadQueue();
    AbxLog.d("getPreviousPackageQueue : " + pendingQueue.size(), true);
    sentIds = new HashSet<>();
  }

  public final void save() {

    JSONArray pendingPackages = new JSONArray();

    // A package whose toJson fails is logged and left out of the saved array, while it stays in
    // the in-memory queue.
    for (EventPackage eventPackage : pendingQueue) {

      try {

        JSONObject object = eventPackage.toJson();

        pendingPackages.put(object);

      } catch (JSONException e) {

        AbxLog.e(Arrays.toString(e.getStackTrace()), true);
      }
    }

    // Each save rewrites the whole stored snapshot under one key, so an emptied queue is saved as
    // an empty array.
    DataUnit packagesJson =
        new DataUnit(
            DataKey.STRING_UNSENT_EVENTPACKAGES, pendingPackages.toString(),
            5,
            super.getClass().getName(),
            true);

    storage.put(packagesJson);
  }

  private Queue<EventPackage> loadQueue() {

    String data = storage.getString(DataKey.STRING_UNSENT_EVENTPACKAGES, null);

    // A missing stored value, unparsable JSON and a load that yields nothing each produce a fresh
    // empty queue.
    if (data == null) {

      return new ConcurrentLinkedQueue<>();
    } else {

      JSONArray packagesJson = null;

      try {

        packagesJson = new JSONArray(data);

      } catch (JSONException ex) {

        AbxLog.d(Arrays.toString(ex.getStackTrace()), true);
      }

      if (packagesJson == null) {

        return new ConcurrentLinkedQueue<>();

      } else {

        Queue<EventPackage> pendingQueue = new ConcurrentLinkedQueue<>();

        try {

          for (int i = 0; i < packagesJson.length(); i++) {

            EventPackage tempPackage = EventPackage.fromJson(packagesJson.getJSONObject(i));

            if (tempPackage != null) {

              pendingQueue.offer(tempPackage);

            } else {

              // Loading stops at the first entry for which fromJson returns null; that entry and
              // all later ones are dropped, while earlier ones are kept, as they are when an
              // exception ends the loop.
              break;
            }
          }
        } catch (Exception e) {

          AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        if(pendingQueue.isEmpty()) {

          return new ConcurrentLinkedQueue<>();

        } else {

          return pendingQueue;
        }
      }
    }
  }

  public final void enqueue(EventPackage eventPackage) {
    // Only delivered ids are checked, so a package already waiting in the queue can be offered
    // again and then appear twice.
    if (!sentIds.contains(eventPackage.id))
      pendingQueue.offer(eventPackage);
  }

  private void sendPackage(EventPackage eventPackage) {

    sender.send(eventPackage, new EventSendingModule.SendCallback() {

      @Override
      public void onSuccess(EventPackage eventPackage) {
        sentIds.add(eventPackage.id);
      }

      @Override
      public void onFailure(EventPackage eventPackage) {
        // Failure puts the package back at the tail; it is not retried in the current pass,
        // because sendAll polls only the count taken at its start.
        enqueue(eventPackage);
      }

    });
  }

  public final void sendAll() {

    // While the controller reports initLocked nothing is polled, so packages stay queued for a
    // later call.
    if (SdkController2.SingletonHolder.getInstance().getDrState() == DrState.initLocked) {
      AbxLog.d("Initializing restart not synced! Cannot send events.", true);
      return;
    }

    // Fixing the count first bounds the loop. With three packages queued and all three failing,
    // each is polled once and offered again, leaving three queued.
    for (int i = 0, count = pendingQueue.size(); i < count; i++) {
      sendPackage(pendingQueue.poll());
    }
  }



}
