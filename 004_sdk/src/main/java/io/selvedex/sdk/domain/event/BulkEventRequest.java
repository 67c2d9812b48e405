/*
 * Packs a shared common object and an events array into one bulk upload body for
 * Endpoints.bulkEventUrl.
 */
package io.selvedex.sdk.domain.event;

import io.selvedex.sdk.domain.Endpoints;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BulkEventRequest implements ApiRequest {
    private JSONObject common = null;
    private JSONArray events = null;

    public BulkEventRequest(JSONObject common, JSONArray events) {
        this.common = common;
        this.events = events;
    }

    @Override
    public final String getUrl() {
        return Endpoints.bulkEventUrl;
    }

    /**
     * With org.json, a put with a null value removes the key, so a null common or events field is
     * left out of the body rather than sent as null.
     */
    @Override
    public final JSONObject toRequestBody() throws JSONException {
        JSONObject eventRequest = new JSONObject();
        eventRequest.put("common", common);
        eventRequest.put("evts", events);

        return eventRequest;
    }
}
