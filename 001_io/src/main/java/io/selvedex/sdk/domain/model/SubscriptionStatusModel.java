/*
 * Is both a SubscriptionStatus and a RequestData. As a request it supplies the fixed APP_PROPERTY
 * path and a body of the three stored identifiers plus the nine flag names.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data.ApiUrls;
import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.data.RequestData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the listed flag properties of the stored user. The identifiers are read from prefs when
 * the body is built, not when the request is created.
 */
public class SubscriptionStatusModel extends SubscriptionStatus implements RequestData {
    /**
     * Public and not final, so the registry can be replaced after construction; getJson uses
     * whichever registry is set when it runs.
     */
    public DataRegistry prefs;

    public SubscriptionStatusModel(DataRegistry prefs) {
        super();
        this.prefs = prefs;
    }

    @Override
    public String getUrlString() {
        return ApiUrls.APP_PROPERTY;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        // The appkey and adid are read the same way as the user id, and any of the three can be
        // null.
        String appKey = this.prefs.getString(DataKey.STRING_APPKEY, (String) null);
        // The value stored under STRING_USER_ID is sent as user_id. A missing entry reads as null.
        String igawId = this.prefs.getString(DataKey.STRING_USER_ID, (String) null);
        String adId = this.prefs.getString(DataKey.STRING_ADID, (String) null);
        // Fixed list of property names to fetch. Adding a name here requests one more flag.
        JSONArray arr = new JSONArray();
        arr.put("abx:info_flag");
        arr.put("abx:mkt_flag");
        arr.put("abx:mkt_push_flag");
        arr.put("abx:mkt_sms_flag");
        arr.put("abx:mkt_kakao_flag");
        arr.put("abx:night_flag");
        arr.put("abx:night_push_flag");
        arr.put("abx:night_sms_flag");
        arr.put("abx:night_kakao_flag");

        JsonBuilder builder = new JsonBuilder();
        builder.put("appkey",appKey);
        builder.put("user_id",igawId);
        builder.put("adid",adId);
        // A JSONArray keeps insertion order, so property_names lists the flags exactly in the
        // order they were added above.
        builder.put("property_names",arr);

        return builder;
    }
}
