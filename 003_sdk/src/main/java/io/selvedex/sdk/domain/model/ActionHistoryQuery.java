/*
 * Request model for listing action history: the constructor fixes the filter and paging values,
 * and getJson nests them under "condition" beside the shared "common" request info, sent to
 * EndPoints.actionHistoryListUrl.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.EndPoints;

import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActionHistoryQuery implements RequestModel {
    private final RequestInfo common;
    private final List<String> actionTypes;
    private final int skip;
    private final int limit;
    private final long fromTimestamp;
    private final long toTimestamp;
    private final boolean ascending;
    @Nullable
    private final String userId;

    public ActionHistoryQuery(
            RequestInfo common,
            List<String> actionTypes,
            int skip,
            int limit,
            long fromTimestamp,
            @Nullable String userId) {
        this.common = common;
        this.actionTypes = actionTypes;
        this.skip = skip;
        this.limit = limit;
        this.fromTimestamp = fromTimestamp;
        // The end timestamp and sort order are not constructor arguments: every query is sent with
        // to_timestamp 0 and ascending false.
        this.toTimestamp = 0;
        this.ascending = false;
        this.userId = userId;
    }

    @Override
    public final String getPath() {
        return EndPoints.actionHistoryListUrl;
    }

    @Override
    public final JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject condition = new JSONObject();
        // A null userId makes put drop "user_id" from the condition instead of sending JSON null.
        condition.put("action_type", new JSONArray(this.actionTypes))
                .put("skip", this.skip)
                .put("limit", this.limit)
                .put("from_timestamp", this.fromTimestamp)
                .put("to_timestamp", this.toTimestamp)
                .put("ascending", this.ascending)
                .put("user_id", this.userId);

        json.put("condition", condition);
        // common must be non-null, since its getJson is called here.
        json.put("common", this.common.getJson());
        return json;
    }
}
