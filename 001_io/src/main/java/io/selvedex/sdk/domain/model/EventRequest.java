/*
 * Wraps an already built batch for sending. Unlike the single-event request it builds nothing
 * itself, so the caller owns serialization. The fields are public and mutable, so a caller can
 * change them before the URL or body is read.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data.ApiUrls;
import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.data.RequestData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Batch body: the common block and event array are already serialized and are passed through
 * unchanged. appKey fills the EVENT_BATCH URL format.
 */
public class EventRequest implements RequestData{
	public JSONObject common;	
	public JSONArray events;
  public String appKey;
	
	public EventRequest(JSONObject common, JSONArray events, String appKey) {
		this.common = common;
		this.events = events;
		this.appKey = appKey;
	}
	
	@Override
	public String getUrlString() {
		// appKey is read when this is called, so changing the field changes the URL.
		return String.format(ApiUrls.EVENT_BATCH, appKey);
	}

	@Override
	public JSONObject getJson() throws JSONException {
		JsonBuilder builder = new JsonBuilder();
		builder.put("common", common)
				.put("evts", events);

		return builder;
	}
}
