/*
 * Builds one erasure request that names the device by its stored ADID. Each call makes a fresh
 * random UUID and a UTC send time with milliseconds, and uses fixed values for the request type,
 * the API version and an empty channel type. The identity array and the extra object are each
 * built in their own try block, so a JSON failure is logged and leaves that part empty or partial
 * instead of stopping the request.
 */
package io.selvedex.sdk.provider;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.domain.model.ErasureRequest;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErasureModelProvider {
    public DataRegistry prefStore;

    public ErasureModelProvider(DataRegistry prefStore) {
        this.prefStore = prefStore;
    }

    public ErasureRequest buildErasureRequest() {
        final String APP_KEY = prefStore.getString(DataKey.STRING_APPKEY, null);
        final String ADID = prefStore.getString(DataKey.STRING_ADID, null);
        final String uuid = UUID.randomUUID().toString();
        final String requestType = "erasure";
        final String apiVersion = "1.0";
        final String channelType = "";
        final String selveDexServerDomain = "gdpr.selvedex.io";
        // Locale.US keeps the digits ASCII. The GMT+0 zone below makes the literal 'Z' suffix
        // correct, giving values like yyyy-MM-ddTHH:mm:ss.SSSZ in UTC.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        final String timestamp_sent_at = sdf.format(new Date());

        // Holds exactly one identity object, typed as an advertising id in raw format.
        JSONArray identityArray = new JSONArray();
        try {
            JSONObject identityObject = new JSONObject();
            identityObject.put("identity_type", "android_advertising_id");
            identityObject.put("identity_value", CommonUtils.replaceWithJSONNull(ADID));
            identityObject.put("identity_format", "raw");
            identityArray.put(identityObject);
        }catch (JSONException e) {
            AbxLog.e(e, true);
        }
        JSONObject extra = new JSONObject();
        try {
            JsonBuilder channelObject = new JsonBuilder();
            channelObject.put("appkey", APP_KEY);
            channelObject.put("type", "remaster");
            // The channel object sits under the server-domain key. If put fails, extra may stay
            // empty.
            extra.put(selveDexServerDomain, channelObject);
        }catch (JSONException e) {
            AbxLog.e(e, true);
        }

        return new ErasureRequest(uuid, requestType, timestamp_sent_at, identityArray, apiVersion, channelType, extra);
    }
}
