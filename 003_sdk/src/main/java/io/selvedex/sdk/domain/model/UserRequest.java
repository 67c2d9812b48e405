/*
 * Request model for a user-level action (delete, restart or initialize) whose body combines a
 * trimmed identity object, the user id, the action name and a caller-supplied req object, sent to
 * the path formatted into EndPoints.drworksUrl.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.EndPoints;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserRequest implements RequestModel {
    private final Stoppable identity;
    private final String userId;
    private final UserRequestAction type;
    private final String eventDatetime;
    private final JSONObject req;
    private final String path;

    public enum UserRequestAction {
        DELETE("delete"),
        RESTART("restart"),
        INITIALIZE("initialize");

        final String value;

        UserRequestAction(String value) {
            this.value = value;
        }
    }

    public UserRequest(Stoppable identity, String userId, UserRequestAction type, JSONObject req, String path) {
        this.identity = identity;
        this.userId = userId;
        this.type = type;
        // This constructor stamps the event time with the current UTC time from
        // CommonUtils.getCurrentUTCInDBFormat; the second constructor takes an explicit time.
        this.eventDatetime = CommonUtils.getCurrentUTCInDBFormat();
        this.req = req;
        this.path = path;
    }

    public UserRequest(Stoppable identity, String userId, UserRequestAction type, String eventDatetime, JSONObject req, String path) {
        this.identity = identity;
        this.userId = userId;
        this.type = type;
        this.eventDatetime = eventDatetime;
        this.req = req;
        this.path = path;
    }

    @Override
    public final JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();

        JSONObject identity = this.identity.getJson();
        // Six keys, among them device_id and registration_id, are removed from the identity JSON,
        // so the body carries only the remaining identity fields.
        identity.remove("igaw_id");
        identity.remove("ad_id_opt_out");
        identity.remove("device_id");
        identity.remove("registration_id");
        identity.remove("is_push_enable");
        identity.remove("is_push_enable_os");

        json.put("identity", identity);

        // A null or empty user id is sent as explicit JSON null, keeping the "user_id" key present
        // instead of dropping it.
        json.put("user_id", this.userId != null && !this.userId.equals("") ? this.userId : JSONObject.NULL);
        // The action's lowercase value, such as "delete" for DELETE, is sent as the type.
        json.put("type", this.type.value);
        json.put("platform", "and");
        json.put("event_datetime", this.eventDatetime);
        json.put("req", this.req);
        return json;
    }

    @Override
    public final String getPath() {
        return String.format(EndPoints.drworksUrl, this.path);
    }
}
