/*
 * Carries the fields of a subject request and writes them as a flat JSON body for
 * Endpoints.gdprRequestUrl.
 */
package io.selvedex.sdk.domain.event;

import io.selvedex.sdk.domain.Endpoints;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SubjectRequest implements ApiRequest {
    private String subjectRequestId = null;
    private String subjectRequestType = null;
    private String submittedTime = null;
    private JSONArray subjectIdentities = null;
    private String apiVersion = null;
    private String statusCallbackUrls = null;
    private JSONObject extensions = null;

    public SubjectRequest(String subjectRequestId, String subjectRequestType, String submittedTime,
                          JSONArray subjectIdentities, String apiVersion, String statusCallbackUrls,
                          JSONObject extensions) {
        this.subjectRequestId = subjectRequestId;
        this.subjectRequestType = subjectRequestType;
        this.submittedTime = submittedTime;
        this.subjectIdentities = subjectIdentities;
        this.apiVersion = apiVersion;
        this.statusCallbackUrls = statusCallbackUrls;
        this.extensions = extensions;
    }

    /**
     * Each field maps to one snake_case key, and with org.json a null field drops its key, so a
     * request built with only an id and a type sends just those two keys. statusCallbackUrls is a
     * single string here, not an array.
     */
    @Override
    public final JSONObject toRequestBody() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("subject_request_id", this.subjectRequestId);
        request.put("subject_request_type", this.subjectRequestType);
        request.put("submitted_time", this.submittedTime);
        request.put("subject_identities", this.subjectIdentities);
        request.put("api_version", this.apiVersion);
        request.put("status_callback_urls", this.statusCallbackUrls);
        request.put("extensions", this.extensions);

        return request;
    }

    @Override
    public final String getUrl() {
        // Unlike the event URLs, gdprRequestUrl has no %s placeholder to fill.
        return Endpoints.gdprRequestUrl;
    }
}
