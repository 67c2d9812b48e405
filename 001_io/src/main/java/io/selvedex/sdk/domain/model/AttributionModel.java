/*
 * Holds only the namespace and the registry. Every identifier is looked up again each time the URL
 * or body is built, so values written to the registry after construction are the ones sent. The
 * appkey is read twice, once for the URL and once for the body.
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
 * Asks for the attribution data of the stored user. The appkey fills the attributionUrl format;
 * appkey, user id and adid are read from prefs when the body is built.
 */
public class AttributionModel implements RequestData {
    public final String namespace;
    public final DataRegistry prefs;

    public AttributionModel(String namespace, DataRegistry prefs) {
        this.namespace = namespace;
        this.prefs = prefs;
    }

    @Override
    public String getUrlString() {
        String appKey = this.prefs.getString(DataKey.STRING_APPKEY, (String) null);
        // When no appkey is stored, null is passed to the format.
        return String.format(ApiUrls.attributionUrl, appKey);
    }

    @Override
    public JSONObject getJson() throws JSONException {
        String appKey = this.prefs.getString(DataKey.STRING_APPKEY, (String) null);
        String igawId = this.prefs.getString(DataKey.STRING_USER_ID, (String) null);
        String adId = this.prefs.getString(DataKey.STRING_ADID, (String) null);

        JsonBuilder builder = new JsonBuilder();
        builder.put("appkey", appKey);
        builder.put("user_id", igawId);
        builder.put("adid", adId);
        // namespace is the only body field fixed when the model is created.
        builder.put("namespace", namespace);

        return builder;
    }
}
