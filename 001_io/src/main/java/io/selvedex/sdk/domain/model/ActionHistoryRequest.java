/*
 * Describes one action-history request. getUrlString picks a URL template by id type, fills in the
 * app key and identifier, and can append a path segment and the timestamp. getJson sends only the
 * common info as the body.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data.ApiUrls;
import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.data.RequestData;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionHistoryRequest implements RequestData {
    public final ActionHistoryIdType idType;
    public final String appKey;
    public final String identifier;
    public final @Nullable String pathSegment;
    public final long timestamp;
    public final CommonInfo commonModel;

    public ActionHistoryRequest(ActionHistoryIdType idType, String appKey, String identifier, @Nullable String pathSegment, long timestamp, CommonInfo commonModel) {
        this.idType = idType;
        this.appKey = appKey;
        this.identifier = identifier;
        this.pathSegment = pathSegment;
        this.timestamp = timestamp;
        this.commonModel = commonModel;
    }

    /**
     * Example: with pathSegment "events" and timestamp 1700, the result is the formatted base
     * followed by "/events/1700". A null pathSegment leaves the timestamp out too. An id type that
     * is neither ADID nor USER_ID leaves the base empty.
     */
    @Override
    public String getUrlString() {
        StringBuilder urlString = new StringBuilder();

        if (idType == ActionHistoryIdType.ADID) {
            urlString.append(String.format(ApiUrls.ADID_ACTION_HISTORY_URL, appKey, identifier));
        } else if (idType == ActionHistoryIdType.USER_ID) {
            urlString.append(String.format(ApiUrls.USER_ID_ACTION_HISTORY_URL, appKey, identifier));
        }

        if (pathSegment != null) {
            urlString.append("/")
                    .append(pathSegment)
                    .append("/")
                    .append(timestamp);
        }

        return urlString.toString();
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JsonBuilder();
        // The body holds a single "common" key whose value is commonModel's own JSON, so a null
        // commonModel throws here.
        json.put("common", commonModel.getJson());
        return json;
    }
}
