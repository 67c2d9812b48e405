/*
 * Builds a user-data request of one RequestType for an app key, stamped with an event time, and
 * serialises it to JSON along with the URL it is posted to. The identity is reduced before
 * sending: getJson takes a fresh IdentityInfo JSON and strips six keys, such as device_id and the
 * push and opt-out flags, so only the remaining ids go out.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data.ApiUrls;
import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.data.RequestData;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataRequest implements RequestData {
	public final IdentityInfo identity;
	public final String userId;
	public final RequestType type;
	public  String eventDatetime;
	public final JSONObject req;
	public final String appkey;

	public DataRequest(IdentityInfo identityInfo, String userId, RequestType type, JSONObject req,
	    String appkey) {
		this.identity = identityInfo;
		this.userId = userId;
		this.type = type;
		this.eventDatetime = CommonUtils.getCurrentUTCInDBFormat();
		this.req = req;
		this.appkey = appkey;
	}

	/**
	 * A null or empty eventDatetime falls back to the current UTC time, which is the value the
	 * other constructor always uses.
	 */
	public DataRequest(IdentityInfo identityInfo, String userId, RequestType type, String eventDatetime, JSONObject req,
			String appkey) {
		this.identity = identityInfo;
		this.userId = userId;
		this.type = type;
		this.eventDatetime = eventDatetime;
		if (CommonUtils.isNullOrEmpty(eventDatetime)) {
			this.eventDatetime = CommonUtils.getCurrentUTCInDBFormat();
		}
		this.req = req;
		this.appkey = appkey;
	}

	@Override
	public JSONObject getJson() throws JSONException {
		JsonBuilder builder = new JsonBuilder();
		// IdentityInfo.getJson builds a new object on each call, so removing keys here leaves the
		// identity and any later serialisation untouched.
		JSONObject temp = identity.getJson();
		temp.remove("igaw_id");
		temp.remove("ad_id_opt_out");
		temp.remove("device_id");
		temp.remove("registration_id");
		temp.remove("is_push_enable");
		temp.remove("is_push_enable_os");

		// An empty userId is sent as JSON null, just like a missing one. The platform is fixed to
		// the string "and".
		builder.put("identity", temp)
				.put("user_id", (userId == null || userId.equals("")) ? JSONObject.NULL : userId)
				.put("type", type.value)
				.put("platform", "and")
				.put("event_datetime", eventDatetime)
				.put("req", req);

		return builder;
	}

	public static enum RequestType {
		/**
		 * For delete user data request type.
		 */
		DELETE("delete"),

		/**
		 * For restart user data request type.
		 */
		RESTART("restart"),

		/**
		 * For initialize user data request type.
		 */
		INITIALIZE("initialize");

		public final String value;

		RequestType(String value) {
			this.value = value;
		}
	}

	@Override
	public String getUrlString() {
		return String.format(ApiUrls.DATA_REQUEST, appkey);
	}
}
