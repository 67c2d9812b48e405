/*
 * Turns a map into a flat JSON object with one top-level key per entry; the name field is not
 * written into it.
 */
package io.selvedex.sdk.domain.model;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import io.selvedex.sdk.data2.JsonBuilder;

public class MapDataModel implements IDataModel {
    public final String name;
    public final Map<String, Object> properties;

    public MapDataModel(String name, Map<String, Object> properties) {
        this.name = name;
        this.properties = properties;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JsonBuilder json = new JsonBuilder();

        // The map is kept as passed in, so later caller edits show up here.
        for(String key : properties.keySet()) {
            json.put(key, properties.get(key));
        }

        return json;
    }
}
