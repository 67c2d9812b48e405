/*
 * A single-method contract for turning a model into JSON; a failed serialization surfaces as a
 * JSONException.
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

/** A model that is sent or stored as JSON. */
public interface IDataModel {
    JSONObject getJson() throws JSONException;
}
