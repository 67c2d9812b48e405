/*
 * Wraps the full identity, device info and request time of a session event into JSON for the
 * ApiUrls.SESSION_EVENT endpoint.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data.ApiUrls;
import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.data.RequestData;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionEventRecord implements RequestData {
  public final IdentityInfo identity;
  public final DeviceInfo deviceInfo;
  public final String requestDatetime;

  public SessionEventRecord(
      IdentityInfo identityInfo, DeviceInfo deviceInfo, String contentUTCInDBFormat) {
    this.identity = identityInfo;
    this.deviceInfo = deviceInfo;
    this.requestDatetime = contentUTCInDBFormat;
  }

  @Override
  public String getUrlString() {
    return ApiUrls.SESSION_EVENT;
  }

  @Override
  public JSONObject getJson() throws JSONException {
    JsonBuilder builder = new JsonBuilder();

    // Unlike DataRequest, this sends the identity JSON whole, including the push and device id
    // fields. Both identity and deviceInfo must be non-null.
    builder
        .put("identity", identity.getJson())
        .put("device_info", deviceInfo.getJson())
        .put("request_datetime", requestDatetime);
    return builder;
  }
}
