/*
 * Describes a request by its target URL and JSON body; building the body may throw JSONException.
 */
package io.selvedex.sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

/** The URL and JSON body of a request to the SDK's servers. */
public interface RequestData {
    String getUrlString();

    JSONObject getJson() throws JSONException;
}
