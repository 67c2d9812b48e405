/*
 * Builds the data for an erasure request from stored preferences. It holds one advertising-id
 * identity in the profile list and the app key under the gdpr.selvedex.io entry, stamped with a
 * new random UUID and the current UTC time.
 */
package io.selvedex.sdk.payload;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.ErasureRequest;
import io.selvedex.sdk.domain.model.RequestSpec;
import io.selvedex.sdk.keys.DataKey;
import io.selvedex.sdk.repository.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ErasureRequestBuilder {

  private DataRegistry preferences;

  public ErasureRequestBuilder(DataRegistry preferences) {
    this.preferences = preferences;
  }

  public final RequestSpec buildErasureRequest() {
    String appkey = preferences.getString(DataKey.STRING_APPKEY, null);
    String googleAdvertisingId = preferences.getString(DataKey.STRING_ADID, null);

    // A new formatter is made on each call and set to GMT+0, so the time matches the Z suffix in
    // its pattern.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    String formattedDate = sdf.format(new Date());

    JSONArray profile = new JSONArray();
    JSONObject adid = new JSONObject();
    JSONObject data = new JSONObject();

    try {
      adid.put("identity_type", "android_advertising_id");
      // The stored id goes through CommonUtils.replaceWithJSONNull, and the field is written even
      // when no id is stored.
      adid.put("identity_value", CommonUtils.replaceWithJSONNull(googleAdvertisingId));
      adid.put("identity_format", "raw");
      profile.put(adid);

      JSONObject gdprData = new JSONObject();
      gdprData.put("appkey", appkey);
      gdprData.put("type", "remaster");

      data.put("gdpr.selvedex.io", gdprData);
    } catch (JSONException e) {
      // On a JSON error the stack trace is logged and the request is still built with whatever
      // fields were already set.
      AbxLog.e(Arrays.toString(e.getStackTrace()), true);
    }
    return new ErasureRequest(
        UUID.randomUUID().toString(),
        "erasure",
        formattedDate,
        profile,
        "1.0",
        "",
        data);
  }
}
