/*
 * Holds the request-wide metadata of one call, set once through the constructor, and turns it into
 * a JSON object. The identity and device_info entries in that object are the nested JSON of the
 * IdentityInfo and DeviceInfo it carries.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data2.JsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonInfo implements IDataModel {

  public final String requestDatetime;
  public final IdentityInfo identity;
  public final DeviceInfo deviceInfo;
  public final String packageName;
  public final String appkey;
  public final String apiVersion;
  public final String sdkVersion;
  public final String installer;
  public final String appVersion;
  public final String buildId;

  public CommonInfo(
      String requestDatetime,
      IdentityInfo identity,
      DeviceInfo deviceInfo,
      String packageName,
      String appkey,
      String apiVersion,
      String sdkVersion,
      String installer,
      String appVersion,
      String buildId) {
    this.requestDatetime = requestDatetime;
    this.identity = identity;
    this.deviceInfo = deviceInfo;
    this.packageName = packageName;
    this.appkey = appkey;
    this.apiVersion = apiVersion;
    this.sdkVersion = sdkVersion;
    this.installer = installer;
    this.appVersion = appVersion;
    this.buildId = buildId;
  }

  @Override
  public JSONObject getJson() throws JSONException {
    // Both identity and deviceInfo must be non-null, because their getJson is called directly and
    // a null one throws NullPointerException. The builder itself is returned, so JsonBuilder
    // serves as the JSONObject result.
    JsonBuilder builder = new JsonBuilder();

    builder.put("request_datetime", requestDatetime)
        .put("identity", identity.getJson())
        .put("device_info", deviceInfo.getJson())
        .put("package_name", packageName)
        .put("appkey", appkey)
        .put("api_version", apiVersion)
        .put("sdk_version", sdkVersion)
        .put("installer", installer)
        .put("app_version", appVersion)
        .put("build_id", buildId);

    return builder;
  }
}
