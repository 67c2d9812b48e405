/*
 * Builds the platform and device id body for the deferred deeplink endpoint.
 */
package io.selvedex.sdk.domain.event;

import io.selvedex.sdk.domain.Endpoints;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceRequest implements ApiRequest {
    private String platform = null;
    private String deviceId = null;

    public DeviceRequest(String platform, String deviceId) {
        this.platform = platform;
        this.deviceId = deviceId;
    }

    /**
     * A null platform or deviceId is omitted from the body, because org.json removes a key that is
     * put with null.
     */
    @Override
    public final JSONObject toRequestBody() throws JSONException {
        JSONObject eventRequest = new JSONObject();
        eventRequest.put("platform", platform);
        eventRequest.put("device_id", deviceId);

        return eventRequest;
    }

    @Override
    public final String getUrl() {
        return Endpoints.deferredDeeplinkUrl;
    }
}
