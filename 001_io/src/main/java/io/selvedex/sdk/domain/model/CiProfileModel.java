/*
 * Builds a user property update: the fixed USER_CI_PROPERTIES path, plus a body holding the three
 * stored identifiers and the single key/value pair given at construction.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data.ApiUrls;
import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.data.RequestData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets one user property by wrapping key and value in a one-entry object. Appkey, user id and adid
 * are read from prefs when the body is built.
 */
public class CiProfileModel implements RequestData {
    public final String key;
    public final String value;
    public final DataRegistry prefs;

    public CiProfileModel(String key, String value, DataRegistry prefs) {
        this.key = key;
        this.value = value;
        this.prefs = prefs;
    }

    @Override
    public String getUrlString() {
        return ApiUrls.USER_CI_PROPERTIES;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        String appKey = this.prefs.getString(DataKey.STRING_APPKEY, (String) null);
        String igawId = this.prefs.getString(DataKey.STRING_USER_ID, (String) null);
        String adId = this.prefs.getString(DataKey.STRING_ADID, (String) null);

        // A fresh object holds exactly one pair, so setting two properties takes two models.
        JSONObject userCiProperties = new JSONObject();
        // In org.json, putting a null value removes the key, so a null value sends an empty
        // user_ci_properties.
        userCiProperties.put(key, value);
        JsonBuilder builder = new JsonBuilder();
        builder.put("appkey", appKey);
        builder.put("user_id", igawId);
        builder.put("adid", adId);
        // The pair is nested as an object, so key "grade" with value "gold" is sent as
        // "user_ci_properties":{"grade":"gold"} next to the identifiers.
        builder.put("user_ci_properties", userCiProperties);

        return builder;
    }
}
