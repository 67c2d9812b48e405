/*
 * Builds a user delete, initialize or restart request for Endpoints.drworksUrl from an identity
 * provider, a user id, a request type, a timestamp and an extra req object.
 */
package io.selvedex.sdk.domain.event;

import io.selvedex.sdk.domain.Endpoints;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserRequest implements ApiRequest {
    /**
     * The lowercase value, not the enum name, is what gets sent as type.
     */
    public enum RequestType {
        DELETE("delete"),
        INITIALIZE("initialize"),
        RESTART("restart");

        final String value;

        RequestType(String code) {
            this.value = code;
        }
    }

    private final String timestamp;
    private final String userId;
    private final Identity identityProvider;
    private final RequestType requestType;
    private final JSONObject requestBody;

    public UserRequest(Identity identityProvider, String userId, RequestType requestType, JSONObject requestBody) {
        this.identityProvider = identityProvider;
        this.userId = userId;
        this.requestType = requestType;
        // The timestamp is captured at construction, so a request built now and sent later keeps
        // its creation time; the other constructor takes a supplied timestamp instead.
        this.timestamp = CommonUtils.getCurrentUTCInDBFormat();
        this.requestBody = requestBody;
    }

    public UserRequest(Identity identityProvider, String userId, RequestType requestType, String timestamp, JSONObject requestBody) {
        this.identityProvider = identityProvider;
        this.userId = userId;
        this.requestType = requestType;
        this.timestamp = timestamp;
        this.requestBody = requestBody;
    }

    @Override
    public final JSONObject toRequestBody() throws JSONException {
        JSONObject request = new JSONObject();
        // Six device and push keys are removed from the identity JSON before it is added, so only
        // the remaining identity fields are sent.
        JSONObject identity = identityProvider.getIdentityJson();
        identity.remove("igaw_id");
        identity.remove("ad_id_opt_out");
        identity.remove("device_id");
        identity.remove("registration_id");
        identity.remove("is_push_enable");
        identity.remove("is_push_enable_os");

        request.put("identity", identity);
        // A null or empty userId is sent as JSON null.
        request.put("user_id", userId == null || userId.equals("") ? JSONObject.NULL : userId);
        request.put("type", requestType.value);
        // platform is always the fixed value and.
        request.put("platform", "and");
        request.put("event_datetime", timestamp);
        request.put("req", requestBody);

        return request;
    }

    @Override
    public final String getUrl() {
        return Endpoints.drworksUrl;
    }
}
