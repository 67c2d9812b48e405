/*
 * Request model that sends a prebuilt common object and an array of events together, keyed
 * "common" and "evts", to the bulk event URL formatted with the appkey.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.EndPoints;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventBatch implements RequestModel {
    private JSONObject common;
    private JSONArray events;
    private String appkey;

    public EventBatch(JSONObject common, JSONArray events, String appkey){
        this.common = common;
        this.events = events;
        this.appkey = appkey;
    }

    @Override
    public final String getPath() {
        return String.format(EndPoints.bulkEventUrl, this.appkey);
    }

    @Override
    public final JSONObject getJson() throws JSONException{
        JSONObject json = new JSONObject();

        // The appkey appears only in the path, never in the body.
        json.put("common", this.common);
        json.put("evts", this.events);

        return json;
    }
}
