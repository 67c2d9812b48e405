/*
 * Represents one logged event with its session, sequence and user context, and converts it both
 * ways. fromJson rebuilds an instance from the stored JSON shape, and getJson writes that same
 * shape back, with the nested parts under the keys param, location, user_properties and ci.
 * Missing or malformed nested parts do not stop parsing; they leave location or params null, and
 * getJson then writes JSON null or empty objects in their place.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventModel implements IDataModel {

  final public String lastFirstopenId;
  final public String lastDeeplinkId;
  final public String lastOpenId;
  final public String prevId;
  final public String eventDatetime;
  final public String group;
  final public String eventName;
  /**
   * Null when the event has no parameters; getJson then sends param as JSON null.
   */
  @Nullable final public Map<String, Object> params;
  final public long sessionInterval;
  final public long sessionLength;
  final public String logId;
  final public String sessionId;
  final public Location location;
  final public String userSnapshotId;
  final public JSONObject userProperties;
	public final JSONObject customInfo;

	public EventModel(String lastFirstopenId, String lastDeeplinkId, String lastOpenId,
      String prevId, String eventDatetime, String group, String eventName,
      @Nullable Map<String, Object> params, long sessionInterval, long sessionLength, String logId,
      String sessionId, Location location, String userSnapshotId, JSONObject userProperties,
			JSONObject customInfo) {
		this.lastFirstopenId = lastFirstopenId;
		this.lastDeeplinkId = lastDeeplinkId;
		this.lastOpenId = lastOpenId;
		this.prevId = prevId;
		this.eventDatetime = eventDatetime;
		this.group = group;
		this.eventName = eventName;
		this.params = params;
		this.sessionInterval = sessionInterval;
		this.sessionLength = sessionLength;
		this.logId = logId;
		this.sessionId = sessionId;
		this.location = location;
		this.userSnapshotId = userSnapshotId;
		this.userProperties = userProperties;
		this.customInfo = customInfo;
	}

	/**
	 * String fields go through optString, which yields an empty string for a missing key, before
	 * CommonUtils.convertNullStringToNull. The numeric session fields default to 0 through
	 * optLong, and user_properties and ci become null unless they are JSON objects.
	 */
	public static EventModel fromJson(JSONObject json) throws JSONException {
		Location location = null;
		// Any JSONException here is logged and leaves location null instead of failing the whole
		// parse. Examples are a missing location key, or a location without lat, lng or lwid.
		try {
			if (json.get("location") instanceof JSONObject) {
				location = new Location(
						CommonUtils.convertNullStringToNull(
								json.getJSONObject("location").getString("lwid")),
						json.getJSONObject("location").getDouble("lat"),
						json.getJSONObject("location").getDouble("lng"));
			}
		} catch (JSONException ignore) {
			AbxLog.e(ignore, true);
		}
		Map<String, Object> param = null;
		// A param value that is not a JSON object leaves param null. A missing param key throws
		// inside get, and that exception is logged.
		try {
			if (json.get("param") instanceof JSONObject) {
				param = CommonUtils.getMapFromJSONObject(json.getJSONObject("param"));
			}
		} catch (JSONException ignore) {
			AbxLog.e(ignore, true);
		}
		return new EventModel(
			CommonUtils.convertNullStringToNull(json.optString("last_firstopen_id")),
			CommonUtils.convertNullStringToNull(json.optString("last_deeplink_id")),
			CommonUtils.convertNullStringToNull(json.optString("last_open_id")),
			CommonUtils.convertNullStringToNull(json.optString("prev_id")),
			CommonUtils.convertNullStringToNull(json.optString("event_datetime")),
			CommonUtils.convertNullStringToNull(json.optString("group")),
			CommonUtils.convertNullStringToNull(json.optString("event_name")), param,
			json.optLong("session_interval"),
			json.optLong("session_length"),
			CommonUtils.convertNullStringToNull(json.optString("log_id")),
			CommonUtils.convertNullStringToNull(json.optString("session_id")),
			location,
			CommonUtils.convertNullStringToNull( json.optString("user_snapshot_id")),
			json.optJSONObject("user_properties"),
			json.optJSONObject("ci"));
	}

	@Override
	public JSONObject getJson() throws JSONException {
		JsonBuilder builder = new JsonBuilder();
		builder
				.put("last_firstopen_id", lastFirstopenId)
				.put("last_deeplink_id", lastDeeplinkId)
				.put("last_open_id", lastOpenId)
				.put("prev_id", prevId)
				.put("event_datetime", eventDatetime)
				.put("group", group)
				.put("event_name", eventName);
		// Params are copied entry by entry into a new JSONObject, so the stored map is not shared
		// with the output.
		if (params != null) {
			JSONObject paramJson = new JSONObject();
			for (String key : params.keySet()) {
				paramJson.put(key, params.get(key));
			}
			builder.put("param", paramJson);
		} else {
			builder.put("param", JSONObject.NULL);
		}
		builder.put("session_interval", sessionInterval)
				.put("session_length", sessionLength)
				.put("log_id", logId)
				.put("session_id", sessionId);
		if (location != null) {
			JsonBuilder locationBuilder = new JsonBuilder();
			// A location whose lwid is null is sent as JSON null even when lat and lng are set, so
			// coordinates alone never reach the output.
			if (location.lwid == null) {
				builder.put("location", JSONObject.NULL);
			} else {
				locationBuilder
						.put("lwid", location.lwid)
						.put("lat", location.lat)
						.put("lng", location.lng);
				builder.put("location", locationBuilder);
			}
		} else {
			builder.put("location", JSONObject.NULL);
		}
		builder.put("user_snapshot_id", userSnapshotId);
		// Null user properties and custom info are written as empty objects, not as JSON null,
		// unlike param and location.
		if (userProperties != null) {
			builder.put("user_properties", userProperties);
		} else {
			builder.put("user_properties", new JSONObject());
		}
		if (customInfo != null) {
			builder.put("ci", customInfo);
		} else {
			builder.put("ci", new JSONObject());
		}
		return builder;
	}

	public static class Location {
    public final String lwid;
    public final Double lat;
    public final Double lng;

    public Location(String lwid, Double lat, Double lng) {
      this.lwid = lwid;
      this.lat = lat;
      this.lng = lng;
    }
  }
}
