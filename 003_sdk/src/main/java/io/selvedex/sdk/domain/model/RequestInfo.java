/*
 * Shared request header that ActionHistoryQuery and ActionHistoryRequest embed under "common":
 * getJson copies the plain strings and nests the JSON of the identity and device info objects.
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestInfo implements IDataModel {
    public final String requestDatetime;
    /**
     * identity and deviceInfo must be non-null when getJson runs, as their own getJson is called
     * directly.
     */
    public final Stoppable identity;
    public final DeviceInfo deviceInfo;
    public final String packageName;
    public final String appkey;
    public final String apiVersion;
    public final String sdkVersion;
    public final String installer;
    public final String appVersion;
    public final String buildId;

    public RequestInfo(
            String requestDatetime,
            Stoppable identity,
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
    public final JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        // String fields left null are dropped from the output, since put removes a key whose value
        // is null.
        json.put("request_datetime", this.requestDatetime);
        // The nested objects come from Stoppable.getJson and DeviceInfo.getJson, so changes to
        // those methods change the "identity" and "device_info" shapes here.
        json.put("identity", this.identity.getJson());
        json.put("device_info", this.deviceInfo.getJson());
        json.put("package_name", this.packageName);
        json.put("appkey", this.appkey);
        json.put("api_version", this.apiVersion);
        json.put("sdk_version", this.sdkVersion);
        json.put("installer", this.installer);
        json.put("app_version", this.appVersion);
        json.put("build_id", this.buildId);
        return json;
    }
}
