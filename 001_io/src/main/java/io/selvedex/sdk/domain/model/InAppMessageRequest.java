/*
 * Builds the in-app message fetch request, posted to ApiUrls.IN_APP_MESSAGE. It holds the shared
 * common JSON plus an in_app_message object with the checksum and user id.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data.ApiUrls;
import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.data.RequestData;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppMessageRequest implements RequestData {
  public final String userId;
  public final IDataModel common;
  public final String checksum;

  public InAppMessageRequest(IDataModel common, String checksum, String userId) {
    this.common = common;
    this.checksum = checksum;
    this.userId = userId;
  }

  @Override
  public JSONObject getJson() throws JSONException {
    JsonBuilder builder = new JsonBuilder();
    JsonBuilder inAppMessage = new JsonBuilder();
    // Only a null userId becomes JSON null here; an empty string is sent as it is.
    // max_touch_points is always 0.
    inAppMessage
        .put("checksum", checksum)
        .put("user_id", (userId == null) ? JSONObject.NULL : userId)
        .put("max_touch_points", 0);

    builder
        .put("common", common.getJson())
        .put("in_app_message", inAppMessage);

    return builder;
  }

  @Override
  public String getUrlString() {
    return ApiUrls.IN_APP_MESSAGE;
  }
}
