/*
 * Record of one tracked event, with final fields for its session, chained ids, location,
 * parameters and user data, convertible to and from JSON. fromJSONObject reads the nested
 * "location" and "param" objects in separate try blocks, so a malformed one is logged and left
 * null without stopping the rest, then reads the flat fields with opt* lookups. getJson writes the
 * fields back under the same keys, substituting JSON null or an empty object where a value is
 * missing, so the nested keys are always present.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.SdkUtils;

import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventLog implements IDataModel {
    public final String lastFirstopenId;
    public final String lastDeeplinkId;
    public final String lastOpenId;
    public final String prevId;
    public final String eventDatetime;
    public final String group;
    public final String eventName;
    /**
     * Null when the source JSON had no "param" object; getJson writes JSON null in that case.
     */
    @Nullable
    public final Map<String, Object> param;
    public final long sessionInterval;
    public final long sessionLength;
    public final String logId;
    public final String sessionId;
    public final GeoLocation location;
    public final String userSnapshotId;
    public final JSONObject userProperties;
    public final JSONObject ci;

    public EventLog(
            String lastFirstopenId,
            String lastDeeplinkId,
            String lastOpenId,
            String prevId,
            String eventDatetime,
            String group,
            String eventName,
            @Nullable Map<String, Object> param,
            long sessionInterval,
            long sessionLength,
            String logId,
            String sessionId,
            GeoLocation location,
            String userSnapshotId,
            JSONObject userProperties,
            JSONObject ci) {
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
        this.ci = ci;
    }

    public static EventLog fromJSONObject(JSONObject object) throws JSONException {
        // Both nested values start null and stay null unless their block completes.
        GeoLocation locations = null;
        Map<String, Object> param = null;
        try {
            // get throws JSONException when the key is missing, so an event without "location"
            // takes the catch path and logs a stack trace; a JSON null value is not a JSONObject
            // and skips the block quietly. Inside, getString and getDouble also throw when lwid,
            // lat or lng is absent, leaving the location null.
            if( object.get("location") instanceof JSONObject) {
                locations = new GeoLocation(
                        CommonUtils.convertNullStringToNull(object.getJSONObject("location").getString("lwid")),
                        object.getJSONObject("location").getDouble("lat"),
                        object.getJSONObject("location").getDouble("lng")
                 );
            }
        }catch(JSONException e){
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
        try{
            // The same pattern for "param": only an object value is converted into the map,
            // through CommonUtils.getMapFromJSONObject.
            if( object.get("param") instanceof JSONObject){
                param = CommonUtils.getMapFromJSONObject(object.getJSONObject("param"));
            }
        }catch(JSONException e){
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        // Flat fields use opt* lookups: a missing string key gives an empty string before
        // convertNullStringToNull, missing session_interval or session_length give 0, and
        // optJSONObject gives null for absent user_properties or ci.
        return new EventLog(
                CommonUtils.convertNullStringToNull(object.optString("last_firstopen_id")),
                CommonUtils.convertNullStringToNull(object.optString("last_deeplink_id")),
                CommonUtils.convertNullStringToNull(object.optString("last_open_id")),
                CommonUtils.convertNullStringToNull(object.optString("prev_id")),
                CommonUtils.convertNullStringToNull(object.optString("event_datetime")),
                CommonUtils.convertNullStringToNull(object.optString("group")),
                CommonUtils.convertNullStringToNull(object.optString("event_name")),
                param,
                object.optLong("session_interval"),
                object.optLong("session_length"),
                CommonUtils.convertNullStringToNull(object.optString("log_id")),
                CommonUtils.convertNullStringToNull(object.optString("session_id")),
                locations,
                CommonUtils.convertNullStringToNull(object.optString("user_snapshot_id")),
                object.optJSONObject("user_properties"),
                object.optJSONObject("ci"));
    }

    @Override
    public final JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("last_firstopen_id", this.lastFirstopenId);
        // Only some ids go through SdkUtils.toJsonValue; ids put directly, like last_firstopen_id,
        // are dropped from the output when null because put removes the key.
        json.put("last_deeplink_id", SdkUtils.toJsonValue(this.lastDeeplinkId));
        json.put("last_open_id", this.lastOpenId);
        json.put("prev_id", SdkUtils.toJsonValue(this.prevId));
        json.put("event_datetime", this.eventDatetime);
        json.put("group", this.group);
        json.put("event_name", this.eventName);
        // Entries are copied one by one into a new JSONObject; an entry whose value is null is
        // left out, since put removes rather than stores it.
        if(this.param!=null) {
            JSONObject jsonobject = new JSONObject();
            for (String s : this.param.keySet()) {
                jsonobject.put(s, this.param.get(s));
            }
            json.put("param", jsonobject);
        }else{
            json.put("param", JSONObject.NULL);
        }
        json.put("session_interval", this.sessionInterval);
        json.put("session_length", this.sessionLength);
        json.put("log_id", this.logId);
        json.put("session_id", SdkUtils.toJsonValue(this.sessionId));

        if(this.location!=null) {
            JSONObject locationMap = new JSONObject();
            // A location without lwid is written as JSON null even when lat and lng are set, so
            // such a location comes back as null from fromJSONObject.
            if (this.location.lwid == null) {
                json.put("location", JSONObject.NULL);
            } else {
                locationMap.put("lwid", this.location.lwid);
                locationMap.put("lat", this.location.lat);
                locationMap.put("lng", this.location.lng);
                json.put("location", locationMap);
            }
        }else{
            json.put("location", JSONObject.NULL);
        }
        json.put("user_snapshot_id", SdkUtils.toJsonValue(this.userSnapshotId));
        // Missing user properties and ci become {} rather than null, so readers of the JSON always
        // find objects under these keys.
        if(this.userProperties!=null) {
            json.put("user_properties", this.userProperties);
        }else{
            json.put("user_properties", new JSONObject());
        }
        if(this.ci!=null){
            json.put("ci", this.ci);
        }else{
            json.put("ci", new JSONObject());
        }

        return json;
    }

    /**
     * Location triple; lat and lng are boxed Doubles, so they can be null.
     */
    public static final class GeoLocation {
        public final String lwid;
        public final Double lat;
        public final Double lng;

        public GeoLocation(String lwid, Double lat, Double lng) {
            this.lwid = lwid;
            this.lat = lat;
            this.lng = lng;
        }
    }
}
