/*
 * Registers an EventBuffer with the upload timer's observer list and offers a static check of
 * event names against the remotely supplied block list. isBlocked reads RemoteConfig.bannedEvents,
 * whose entries take the form prefix:name with the prefix abx or custom. It reports whether the
 * given event is listed under the given type.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.state.RemoteConfig;
import io.selvedex.sdk.state.collector.BlockConfigStore;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

public final class EventPackagingFacade {

     public EventBuffer observer ;
     public BlockConfigStore blockConfig;



   public EventPackagingFacade(BlockConfigStore blockConfig, EventBuffer bufferObserver) {

        this.observer = bufferObserver;
        // Each construction adds another observer; the upload timer then flushes this buffer on
        // every tick.
        UploadScheduler.InstanceHolder.getInstance().observers.add(bufferObserver);
        this.blockConfig = blockConfig;
     }


   public static boolean isBlocked(String event, String type) {

    JSONArray blockEvents = RemoteConfig.bannedEvents;

    if (blockEvents == null || blockEvents.length() == 0) {
      return false;
    }
    for (int i = 0 ; i< blockEvents.length() ; i++) {
      try {
        // An entry such as custom:purchase splits into custom and purchase and blocks the custom
        // event purchase. Entries with another prefix, or with no colon or several colons, are
        // skipped.
        String[] eventId = blockEvents.getString(i).split(":");
        if( eventId.length != 2 || (!eventId[0].equals("abx") && !eventId[0].equals("custom"))) continue;

       if (type == "custom" && eventId[0].equals("custom")) {
          if (eventId[1].equals(event)) {
            AbxLog.d("EventPackagingFacade :: custom event is blocked ! : ".concat(event),true);
            return true;
          }
         // 블록 되지 않은 이벤트

          continue;
        }

       if (type == "abx" && eventId[0].equals("abx")) {
          if (eventId[1].equals(event)) {
            AbxLog.d("EventPackagingFacade :: ABX event is blocked ! : ".concat(event),true);
            return true;
          }

          continue;
        }

      } catch (JSONException e) {
        // A malformed entry is logged and the scan continues with the next one.
        AbxLog.d("Blocked Event Exception " + e.getMessage(), true);
        AbxLog.d( Arrays.toString(e.getStackTrace()), true);
      }
    }
    return false;
  }


}
