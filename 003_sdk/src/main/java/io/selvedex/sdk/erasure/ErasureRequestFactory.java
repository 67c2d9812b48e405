/*
 * Builds a GDPR erasure PrivacyRequest from the app key and advertising ID held in the data
 * registry. One identity entry carries the ID as a raw android_advertising_id. A data object,
 * keyed by the gdpr.selvedex.io name, carries the app key and the type remaster. The request gets
 * a random UUID and a UTC timestamp.
 */
package io.selvedex.sdk.erasure;

import io.selvedex.sdk.core.constants.ConfigKeys;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.domain.model.PrivacyRequest;
import io.selvedex.sdk.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gdpr 삭제 요청을 보낼 때 사용할 PrivacyRequest 객체를 생성합니다.
 */
public final class ErasureRequestFactory {
    private DataRegistry storage;

    public ErasureRequestFactory(DataRegistry storage) {
        this.storage = storage;
    }

    public final PrivacyRequest createErasureRequest() {
        String appkey = storage.getString(ConfigKeys.STRING_APPKEY, null);
        String adid = storage.getString(ConfigKeys.STRING_ADID, null);
        // Uses a millisecond UTC pattern with a literal Z, pinned to GMT+0 and Locale.US, so the
        // digits and offset do not vary with the device locale or zone.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        String requestDatetime = dateFormat.format(new Date());

        JSONArray identityList = new JSONArray();
        JSONObject identity = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            identity.put("identity_type", "android_advertising_id");
            // A null ADID goes through replaceWithJSONNull, because a plain put of null would drop
            // the identity_value key.
            identity.put("identity_value", CommonUtils.replaceWithJSONNull(adid));
            identity.put("identity_format", "raw");
            identityList.put(identity);
            JSONObject erasure = new JSONObject();
            // appkey is put directly, so a null app key removes the key and the erasure object
            // holds only type.
            erasure.put("appkey", appkey);
            erasure.put("type", "remaster");
            data.put("gdpr.selvedex.io", erasure);
        } catch (JSONException e) {
            // A JSON failure is only logged, and the request is still built with whatever entries
            // were added before the throw.
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        // Always returns a request, even when both registry values are null; the operation name is
        // fixed to erasure and the version to 1.0.
        return new PrivacyRequest(UUID.randomUUID().toString(), "erasure", requestDatetime
            , identityList, "1.0", "", data);

    }
}
