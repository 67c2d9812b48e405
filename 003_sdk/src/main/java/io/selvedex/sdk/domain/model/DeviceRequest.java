/*
 * Request model that posts the platform and device id as the body, while the appkey only fills the
 * EndPoints.deferredDeeplinkUrl template in getPath.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.EndPoints;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceRequest implements RequestModel {
    private String platform;
    private String deviceId;
    private String appkey;

    public DeviceRequest(String platform, String deviceId, String appkey) {
        this.platform = platform;
        this.deviceId = deviceId;
        this.appkey = appkey;
    }

    @Override
    public final JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        
        // A null platform or deviceId makes put omit that key.
        json.put("platform", this.platform);
        json.put("device_id", this.deviceId);

        return json;
    }

    @Override
    public final String getPath() {
        return String.format(EndPoints.deferredDeeplinkUrl, this.appkey);
    }
}
