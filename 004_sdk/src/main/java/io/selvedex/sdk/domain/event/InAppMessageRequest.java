/*
 * Builds the in-app message campaign request: the common block serialized from a Jsonable, plus a
 * checksum nested under in_app_message.
 */
package io.selvedex.sdk.domain.event;

import io.selvedex.sdk.domain.Endpoints;

import org.json.JSONException;
import org.json.JSONObject;

public final class InAppMessageRequest implements ApiRequest {
    private Jsonable common;
    private String checksum;

    public InAppMessageRequest(Jsonable common, String checksum) {
        this.common = common;
        this.checksum = checksum;
    }

    @Override
    public final JSONObject toRequestBody() throws JSONException {
        JSONObject request = new JSONObject();
        JSONObject iamRequest = new JSONObject();

        iamRequest.put("checksum", this.checksum);

        // common must be non-null; its toJsonObject runs on every body build, so the body reflects
        // its state at that moment.
        request.put("common", this.common.toJsonObject());
        request.put("in_app_message", iamRequest);

        return request;
    }

    @Override
    public final String getUrl() {
        return Endpoints.iamCampaignUrl;
    }
}
