package io.selvedex.sdk.component;

import io.selvedex.sdk.data.SdkConstants;
import io.selvedex.sdk.data.factory.EventPackager;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Links a packager and a batcher, and checks event names against the server-supplied block list.
 * The constructor registers the batcher with SdkState's observers, so every SdkState notification
 * flushes pending batches.
 */
public final class EventFilter {

    public EventPackager packager;
    public EventBatcher batcher;

    public EventFilter(EventPackager packager, EventBatcher batcher) {
        this.batcher = batcher;
        SdkState.InstanceHolder.getInstance().observers.add(batcher);
        this.packager = packager;
    }

    /**
     * Returns true on the first entry whose prefix matches eventType and whose suffix equals
     * params. For example, with eventType "custom", the entry "custom:purchase" blocks params
     * "purchase", while "abx:purchase" does not. A null or empty list returns false.
     */
    public static boolean isBlocked(String params, String eventType) {
        JSONArray blockedEvents;
        if ((blockedEvents = SdkConstants.blockedEvents) != null && blockedEvents.length() != 0) {
            for (int eIdx = 0; eIdx < blockedEvents.length(); eIdx++) {
                try {
                    // entries have the form "abx:<name>" or "custom:<name>"
                    String entry = blockedEvents.getString(eIdx);
                    // An entry with any other number of colons, such as "custom:a:b", splits into
                    // more than two parts and never matches.
                    String[] parts = entry.split(":");

                    if (parts.length == 2 && (parts[0].equals("abx") || parts[0].equals("custom"))) {
                        if (eventType == "custom" && parts[0].equals("custom")) {
                            if (parts[1].equals(params)) {
                                AbxLog.d("EventPackagingFacade :: custom event is blocked ! : " + params, true);
                                return true;
                            }
                        } else if (eventType == "abx" && parts[0].equals("abx") && parts[1].equals(params)) {
                            AbxLog.d("EventPackagingFacade :: ABX event is blocked ! : " + params, true);
                            return true;
                        }
                    }
                }
                catch (JSONException event) {
                    // An entry that cannot be read is logged and skipped; the scan goes on with
                    // the next entry.
                    AbxLog.d("Blocked Event Exception " + event.getMessage(), true);
                    event.printStackTrace();
                }
            }
        }

        return false;
    }

}
