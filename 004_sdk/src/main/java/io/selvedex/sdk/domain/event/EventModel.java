/*
 * Holds one event record, with attribution ids, time, name, parameters, session figures, location,
 * user snapshot and client info, and converts it to and from the JSON object that EventBatch
 * stores. fromJson reads each field leniently, so a missing or badly typed part becomes null, zero
 * or empty instead of failing the whole model. toJsonObject writes JSON null or an empty object
 * for several absent values, and those choices decide what a later fromJson reads back.
 */
package io.selvedex.sdk.domain.event;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.DeeplinkUtils;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventModel implements Jsonable {
    public final String lastFirstopenId;
    public final String lastDeeplinkId;
    public final String lastOpenId;
    public final String prevId;
    public final String eventDatetime;
    public final String group;
    public final String eventName;
    public final Map<String, Object> param;
    public final long sessionInterval;
    public final long sessionLength;
    public final String logId;
    public final String sessionId;
    public final Location location;
    public final String userSnapshotId;
    public final JSONObject userProperties;
    /**
     * clientInfo is private and appears only as the ci key in the JSON form.
     */
    private final JSONObject clientInfo;

    public EventModel(String lastFirstopenId, String lastDeeplinkId, String lastOpenId, String prevId,
                      String eventDatetime, String group, String eventName, Map<String, Object> param,
                      long sessionInterval, long sessionLength, String logId, String sessionId, Location location,
                      String userSnapshotId, JSONObject userProperties, JSONObject clientInfo) {
        this.lastFirstopenId = lastFirstopenId;
        this.lastDeeplinkId = lastDeeplinkId;
        this.lastOpenId = lastOpenId;
        this.prevId = prevId;
        this.eventDatetime = eventDatetime;
        this.group = group;
        this.eventName = eventName;
        this.param = param;
        this.sessionInterval = sessionInterval;
        this.sessionLength = sessionLength;
        this.logId = logId;
        this.sessionId = sessionId;
        this.location = location;
        this.userSnapshotId = userSnapshotId;
        this.userProperties = userProperties;
        this.clientInfo = clientInfo;
    }

    /**
     * optString returns an empty string and optLong returns 0 for a missing key, and each string
     * then passes through CommonUtils.convertNullStringToNull.
     */
    public static EventModel fromJson(JSONObject jsonObject) throws JSONException {
        Map<String, Object> param = null;
        EventModel.Location location = null;

        try {
            // jsonObject.get throws when location is absent, and a JSON null is not a JSONObject,
            // so either case leaves location null; a location missing lat or lng also throws here
            // and is dropped whole. Example: {lwid: a, lat: 1.5} gives a null location while the
            // rest of the model still loads.
            if (jsonObject.get("location") instanceof JSONObject) {
                location = new EventModel.Location(
                        CommonUtils.convertNullStringToNull(
                                jsonObject.getJSONObject("location").getString("lwid")),
                        jsonObject.getJSONObject("location").getDouble("lat"),
                        jsonObject.getJSONObject("location").getDouble("lng")
                );
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        try {
            // The same pattern applies to param: an absent or non-object value leaves the map null
            // after logging.
            if (jsonObject.get("param") instanceof JSONObject) {
                param = CommonUtils.getMapFromJSONObject(jsonObject.getJSONObject("param"));
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        return new EventModel(
                CommonUtils.convertNullStringToNull(jsonObject.optString("last_firstopen_id")),
                CommonUtils.convertNullStringToNull(jsonObject.optString("last_deeplink_id")),
                CommonUtils.convertNullStringToNull(jsonObject.optString("last_open_id")),
                CommonUtils.convertNullStringToNull(jsonObject.optString("prev_id")),
                CommonUtils.convertNullStringToNull(jsonObject.optString("event_datetime")),
                CommonUtils.convertNullStringToNull(jsonObject.optString("group")),
                CommonUtils.convertNullStringToNull(jsonObject.optString("event_name")),
                param,
                jsonObject.optLong("session_interval"),
                jsonObject.optLong("session_length"),
                CommonUtils.convertNullStringToNull(jsonObject.optString("log_id")),
                CommonUtils.convertNullStringToNull(jsonObject.optString("session_id")),
                location,
                CommonUtils.convertNullStringToNull(jsonObject.optString("user_snapshot_id")),
                jsonObject.optJSONObject("user_properties"),
                jsonObject.optJSONObject("ci")
        );
    }

    @Override
    public final JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("last_firstopen_id", lastFirstopenId);
        // lastDeeplinkId, prevId, sessionId and userSnapshotId go through
        // DeeplinkUtils.toJsonValue, while the other strings are put as they are, so a null
        // lastFirstopenId, lastOpenId, eventDatetime, group, eventName or logId is removed from
        // the object by org.json rather than written as null.
        jsonObject.put("last_deeplink_id", DeeplinkUtils.toJsonValue((Object) lastDeeplinkId));
        jsonObject.put("last_open_id", lastOpenId);
        jsonObject.put("prev_id", DeeplinkUtils.toJsonValue((Object) prevId));
        jsonObject.put("event_datetime", eventDatetime);
        jsonObject.put("group", group);
        jsonObject.put("event_name", eventName);

        // Entries are copied key by key into a new object; a null map becomes JSON null, which
        // fromJson reads back as a null map.
        if (param != null) {
            JSONObject paramJson = new JSONObject();

            for (String key : param.keySet()) {
                paramJson.put(key, param.get(key));
            }
            jsonObject.put("param", paramJson);
        } else {
            jsonObject.put("param", JSONObject.NULL);
        }

        jsonObject.put("session_interval", sessionInterval);
        jsonObject.put("session_length", sessionLength);
        jsonObject.put("log_id", logId);
        jsonObject.put("session_id", DeeplinkUtils.toJsonValue((Object) sessionId));

        if (location != null) {
            JSONObject locationJson = new JSONObject();

            // A location whose locationId is null is written as JSON null even when it has
            // coordinates, so fromJson reads it back with no location at all.
            if (location.locationId == null) {
                jsonObject.put("location", JSONObject.NULL);
            } else {
                locationJson.put("lwid", location.locationId);
                locationJson.put("lat", location.latitude);
                locationJson.put("lng", location.longitude);

                jsonObject.put("location", locationJson);
            }
        } else {
            jsonObject.put("location", JSONObject.NULL);
        }

        jsonObject.put("user_snapshot_id", DeeplinkUtils.toJsonValue((Object) userSnapshotId));

        // Absent user properties and client info are written as empty objects, and optJSONObject
        // in fromJson reads those back as empty objects, not null.
        if (userProperties != null) {
            jsonObject.put("user_properties", userProperties);
        } else {
            jsonObject.put("user_properties", new JSONObject());
        }

        if (clientInfo != null) {
            jsonObject.put("ci", clientInfo);
        } else {
            jsonObject.put("ci", new JSONObject());
        }

        return jsonObject;
    }

    /**
     * The coordinates are boxed Doubles; fromJson fills them from getDouble, so they are never
     * null on that path.
     */
    public static final class Location {
        public final String locationId;
        public final Double latitude;
        public final Double longitude;

        public Location(String locationId, Double latitude, Double longitude) {
            this.locationId = locationId;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
}
