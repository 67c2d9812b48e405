/*
 * Builds an EventModel from the eventRecord field, which must be set before buildEvent is called
 * because the constructor does not set it. Unless the action is adid_changed, it stamps session
 * and event order numbers into the record's params, taking them from the record or from counters
 * in the registry. It then reads last-seen ids and location from the registry. Finally it splits
 * the snapshot's properties into two JSON objects by key prefix and by the ApiUrls key lists.
 */
package io.selvedex.sdk.provider;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data.ApiUrls;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.domain.model.MapDataModel;
import io.selvedex.sdk.event.SnapshotProvider;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.data.TrackedEvent;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventModelProvider {
    public SnapshotProvider sessionFactory;
    public DataRegistry prefStore;
    public TrackedEvent eventRecord;

    public EventModelProvider(SnapshotProvider serializer, DataRegistry prefStore) {
        this.sessionFactory = serializer;
        this.prefStore = prefStore;
    }

    public EventModel buildEvent() {
        EventModel.Location locationInfo = new EventModel.Location(
                prefStore.getString(DataKey.STRING_LOCATION_LWID, null),
                prefStore.getDouble(DataKey.DOUBLE_LOCATION_LAT, 0d),
                prefStore.getDouble(DataKey.DOUBLE_LOCATION_LNG, 0d)
        );
        MapDataModel sessionData = sessionFactory.getSnapshot();
        // adid_changed events get no order numbers, and their params stay as given, even if null.
        if (!"adid_changed".equals(eventRecord.action)) {
            if (eventRecord.params == null) {
                eventRecord.params = new HashMap<>();
            }

            long session_order_no = 0;
            // an end_session without a stored session order gets no session order number
            if (!("end_session".equals(eventRecord.action) && prefStore.getLong(DataKey.LONG_SESSION_ORDER_NO, 0L) == 0)) {
                // A nonzero retries value is reused as the session order. Only 0 takes the value
                // returned by incrementing the stored counter.
                session_order_no = eventRecord.retries;
                if (session_order_no == 0) {
                    session_order_no = prefStore.increment(DataKey.LONG_SESSION_ORDER_NO);
                }
            }
            AbxLog.d(eventRecord.action+ ":" + session_order_no, true);
            // A zero session order is left out. For example, end_session with a stored counter of
            // 0 keeps 0 and adds no key. Values carry a "long:" type prefix.
            if (session_order_no > 0) {
                eventRecord.params.put("abx:session_order_no", "long:" + session_order_no);
            }
            // A nonzero lastAttempt is reused as the event order. Otherwise the counter is
            // incremented. Unlike the session order, this key is always added.
            long order = eventRecord.lastAttempt;
            if (order == 0) {
                order = prefStore.increment(DataKey.LONG_EVENT_ORDER_NO);
            }
            eventRecord.params.put("abx:event_order_no", "long:" + order);
        }

        String lastFirstOpenId = prefStore.getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null);
        String lastDeeplinkId = prefStore.getString(DataKey.STRING_LAST_DEEPLINK_ID, null);
        String lastOpenId = prefStore.getString(DataKey.STRING_LAST_OPEN_ID, null);
        // Ids set on the record win over the registry, and a missing createdAt falls back to the
        // current UTC time.
        String prevId = eventRecord.sessionId != null ? eventRecord.sessionId : prefStore.getString(DataKey.STRING_PREV_ID, null);
        String createdAt = eventRecord.createdAt != null ? eventRecord.createdAt : CommonUtils.getCurrentUTCInDBFormat();
        String lastEndSessionId;
        // Both choices fill the same constructor slot: end_session reports the last ended session
        // id, and every other action reports the last created session id.
        if ("end_session".equals(eventRecord.action)) {
            lastEndSessionId = prefStore.getString(DataKey.STRING_LAST_END_SESSION_ID, null);
        } else {
            lastEndSessionId = prefStore.getString(DataKey.STRING_LAST_CREATED_SESSION_ID, null);
        }
        String walterEvent = sessionData.name;
        JSONObject dataJSON = new JSONObject();
        try {
            // Keys starting with abxwalterci_ are left for the second pass. Listed primary keys
            // stay bare, listed secondary keys get "abx:", and all others get "c:". For example,
            // an unlisted "price" becomes "c:price". A JSONException stops the loop but keeps the
            // entries already added.
            for (Map.Entry<String, Object> entry : sessionData.properties.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();

                if (key.startsWith("abxwalterci_")) {
                    // skip
                } else if (ApiUrls.primaryKeys.contains(key)) {
                    dataJSON.put(key, value);
                } else if (ApiUrls.secondaryKeys.contains(key)) {
                    dataJSON.put("abx:" + key, value);
                } else {
                    dataJSON.put("c:" + key, value);
                }
            }
        }catch (JSONException e) { AbxLog.e(e, true); }

        JSONObject walterJSON = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : sessionData.properties.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Handles only the prefixed keys. replace strips every occurrence, so
                // "abxwalterci_level" becomes "level", then "abx:level" if it is in walterKeys,
                // else "c:level".
                if (key.startsWith("abxwalterci_")) {
                    key = key.replace("abxwalterci_", "");
                    if (ApiUrls.walterKeys.contains(key)) {
                        walterJSON.put("abx:" + key, value);
                    } else {
                        walterJSON.put("c:" + key, value);
                    }
                }
            }
        }catch (JSONException e) { AbxLog.e(e, true); }


        return new EventModel(
                lastFirstOpenId,
                lastDeeplinkId,
                lastOpenId,
                prevId,
                createdAt,
                eventRecord.namespace,
                eventRecord.action,
                eventRecord.params,
                eventRecord.timestamp,
                eventRecord.value,
                eventRecord.eventId,
                lastEndSessionId,
                locationInfo,
                walterEvent,
                dataJSON,
                walterJSON
        );
    }

}
