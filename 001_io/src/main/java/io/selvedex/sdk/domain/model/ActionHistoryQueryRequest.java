/*
 * Carries the paging and time-window conditions of an action history query. It serializes them
 * under "condition", beside the common block, only when the sender asks for the body. The URL is
 * the fixed EVENT_LIST path, with no format arguments.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data.ApiUrls;
import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.data.RequestData;

import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request body for the event list endpoint: a "condition" object holding the query fields, plus
 * the shared "common" block.
 */
public class ActionHistoryQueryRequest implements RequestData {
  public final CommonInfo common;
  public final List<String> actionTypes;
  public final int skip;
  public final int limit;
  public final long fromTimestamp;
  private final long toTimestamp;
  private final boolean ascending;
  public final @Nullable String userId;

  /**
   * The mapping is by position: the fifth argument becomes fromTimestamp and the sixth
   * toTimestamp, and eventNames is stored as actionTypes.
   */
  public ActionHistoryQueryRequest(
      CommonInfo common,
      List<String> eventNames,
      int skip,
      int limit,
      long between,
      long timestamp,
      boolean ascending,
      @Nullable String userId) {
    this.common = common;
    this.actionTypes = eventNames;
    this.skip = skip;
    this.limit = limit;
    this.fromTimestamp = between;
    this.toTimestamp = timestamp;
    this.ascending = ascending;
    this.userId = userId;
  }

  @Override
  public String getUrlString() {
    return ApiUrls.EVENT_LIST;
  }

  @Override
  public JSONObject getJson() throws JSONException {
    JsonBuilder builder = new JsonBuilder();
    // The query fields go into a separate builder so that they nest under one key instead of
    // sitting beside common.
    JsonBuilder condition = new JsonBuilder();

    // All condition fields are taken from the values stored on this object.
    condition
        .put("action_type", new JSONArray(actionTypes))
        .put("skip", skip)
        .put("limit", limit)
        .put("from_timestamp", fromTimestamp)
        .put("to_timestamp", toTimestamp)
        .put("ascending", ascending)
        .put("user_id", userId);

    builder.put("condition", condition);
    // common.getJson runs on every getJson call, so the common block reflects its state at send
    // time; common must be non-null.
    builder.put("common", common.getJson());

    // The builder is returned as the JSONObject body, with condition nested as an object inside
    // it.
    return builder;
  }
}
