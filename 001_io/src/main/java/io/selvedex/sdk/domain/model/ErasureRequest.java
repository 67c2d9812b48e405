/*
 * Packages a data-subject erasure request into JSON for the fixed ApiUrls.ERASURE endpoint: its
 * id, type, submission time, subject identities, API version, callback URLs and extensions. Every
 * field is public and mutable and defaults to null until the constructor overwrites it, so getJson
 * emits whatever values are current at call time.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data.ApiUrls;
import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.data.RequestData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErasureRequest implements RequestData {
	public String subjectRequestId = null;
	public String subjectRequestType = null;
	public String submittedTime = null;
	public JSONArray subjectIdentities = null;
	public String apiVersion = null;
	public String statusCallbackUrls = null;
	public JSONObject extensions = null;

	public ErasureRequest(String subjectRequestId, String subjectRequestType, String submittedTime,
			JSONArray subjectIdentities, String apiVersion, String statusCallbackUrls, JSONObject extensions) {
		this.subjectRequestId = subjectRequestId;
		this.subjectRequestType = subjectRequestType;
		this.submittedTime = submittedTime;
		this.subjectIdentities = subjectIdentities;
		this.apiVersion = apiVersion;
		this.statusCallbackUrls = statusCallbackUrls;
		this.extensions = extensions;
	}
	
	@Override
	public JSONObject getJson() throws JSONException {
		JsonBuilder builder = new JsonBuilder();

		// Each field is put under its snake_case key with no null check; how a null value is
		// treated is left to JsonBuilder.put.
		builder.put("subject_request_id", subjectRequestId);
		builder.put("subject_request_type", subjectRequestType);
		builder.put("submitted_time", submittedTime);
		builder.put("subject_identities", subjectIdentities);
		builder.put("api_version", apiVersion);
		builder.put("status_callback_urls", statusCallbackUrls);
		builder.put("extensions", extensions);

		return builder;
	}

	@Override
	public String getUrlString() {
		return ApiUrls.ERASURE;
	}
}
