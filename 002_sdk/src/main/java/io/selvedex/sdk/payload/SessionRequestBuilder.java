/*
 * Assembles a SessionRequest from the event held in sessionData, stored identifiers and location
 * from DataRegistry, and a profile snapshot from UserPropertyManager. sessionData must be assigned
 * before buildRequest, because its fields are read directly. Helper methods fill gaps from
 * preferences or the clock. The profile properties are split by the abxwalterci_ key prefix into
 * two JSON objects whose keys carry an abx: or c: prefix.
 */
package io.selvedex.sdk.payload;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.Endpoints;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.model.ProfileData;
import io.selvedex.sdk.domain.model.SessionRequest;
import io.selvedex.sdk.domain.model.SessionRequestSpec;
import io.selvedex.sdk.keys.DataKey;
import io.selvedex.sdk.repository.DataRegistry;
import io.selvedex.sdk.repository.UserPropertyManager;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the request object describing the current session, including
 * location, last event identifiers, and profile properties.
 */
public final class SessionRequestBuilder {

  UserPropertyManager store;
  DataRegistry preferences;
  /**
   * Must be set by the caller before each buildRequest; if it is null, buildRequest throws a
   * NullPointerException.
   */
  public AbxEvent sessionData;

  public SessionRequestBuilder(UserPropertyManager store, DataRegistry preferences) {
    this.store = store;
    this.preferences = preferences;
  }

  public final SessionRequestSpec buildRequest() {
    SessionRequest.Builder locBuilder = new SessionRequest.Builder(
        preferences.getString(DataKey.STRING_LOCATION_LWID, null),
        preferences.getDouble(DataKey.DOUBLE_LOCATION_LAT),
        preferences.getDouble(DataKey.DOUBLE_LOCATION_LNG));

    // Taken once, so both JSON conversions and the user id come from the same snapshot.
    ProfileData profile = store.snapshot();

    return new SessionRequest(
        preferences.getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null),
        preferences.getString(DataKey.STRING_LAST_DEEPLINK_ID, null),
        preferences.getString(DataKey.STRING_LAST_OPEN_ID, null),
        getPrevSessionId(sessionData),
        getSessionTime(sessionData),
        sessionData.group,
        sessionData.eventName,
        sessionData.param,
        sessionData.sessionOrder,
        sessionData.sessionLength,
        sessionData.eventId,
        getLastSessionId(sessionData.eventName),
        locBuilder,
        profile.userId,
        toEventJson(profile),
        toWalterJson(profile));
  }

  /**
   * The event's own previous id takes precedence, and the stored STRING_PREV_ID is used only as a
   * fallback.
   */
  private String getPrevSessionId(final AbxEvent event) {
    if (event.prevId != null) {
      return event.prevId;
    } else {
      return preferences.getString(DataKey.STRING_PREV_ID, null);
    }
  }

  /**
   * Falls back to the current UTC time in DB format when the event carries no datetime.
   */
  private static String getSessionTime(final AbxEvent event) {
    if (event.eventDatetime != null) {
      return event.eventDatetime;
    } else {
      return CommonUtils.getCurrentUTCInDBFormat();
    }
  }

  /**
   * Example: for end_session the last end-session id is sent; for any other name, including null,
   * the last created-session id is sent.
   */
  private String getLastSessionId(String eventName) {
    if ("end_session".equals(eventName)) {
      return preferences.getString(DataKey.STRING_LAST_END_SESSION_ID, null);
    } else {
      return preferences.getString(DataKey.STRING_LAST_CREATED_SESSION_ID, null);
    }
  }

  private static JSONObject toEventJson(ProfileData pack) {
    JSONObject json = new JSONObject();
    try {
      for (Map.Entry<String, Object> entry : pack.properties.entrySet()) {
        String key = entry.getKey();
        Object value = entry.getValue();
        // Properties with the abxwalterci_ prefix are left to toWalterJson, so each property goes
        // into exactly one of the two objects.
        if (!key.startsWith("abxwalterci_")) {
          // Example: a key listed in reservedUserKeys, such as k, becomes abx:k, while an unlisted
          // key such as level becomes c:level.
          if (Endpoints.reservedUserKeys.contains(key)) {
            json.put("abx:" + key, value);
          } else {
            json.put("c:" + key, value);
          }
        }
      }
    } catch (JSONException e) {
      AbxLog.e(Arrays.toString(e.getStackTrace()), true);
    }
    return json;
  }

  private static JSONObject toWalterJson(ProfileData pack) {
    JSONObject json = new JSONObject();
    try {
      for (Map.Entry<String, Object> entry : pack.properties.entrySet()) {
        String fullKey = entry.getKey();
        Object value = entry.getValue();
        if (fullKey.startsWith("abxwalterci_")) {
          // Example: abxwalterci_age becomes age, then abx:age if age is in reservedWalterKeys and
          // c:age otherwise. replace removes every occurrence of the prefix, not only the leading
          // one.
          String key = fullKey.replace("abxwalterci_", "");

          if (Endpoints.reservedWalterKeys.contains(key)) {
            json.put("abx:" + key, value);
          } else {
            json.put("c:" + key, value);
          }
        }
      }
    } catch (JSONException e) {
      // A JSON error ends the loop, and entries put before it stay in the returned object.
      AbxLog.e(Arrays.toString(e.getStackTrace()), true);
    }
    return json;
  }
}
