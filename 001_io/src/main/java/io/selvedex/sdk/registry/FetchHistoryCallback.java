/*
 * Handles the response of an action-history query by reading the "histories" array from the JSON
 * body, storing each entry in the local ActionHistoryStore database and handing the caller a list
 * built from the same array. The store arrives as the RequestSender user data, so the callback
 * writes to whichever store the sender was created with. Failures and empty bodies map to
 * ActionHistoryError values, and a missing completion turns every path into a log-only return.
 */
package io.selvedex.sdk.registry;

import io.selvedex.sdk.actionhistory.ActionHistoryStore;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.network.RequestSender;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchHistoryCallback implements RequestSender.Callback<ActionHistoryStore> {
    private final RepositoryImpl repository;
    private final Completion<Result<List<ActionHistory>>> completion;

    public FetchHistoryCallback(final RepositoryImpl repository,
                                final Completion<Result<List<ActionHistory>>> completion) {
        this.repository = repository;
        this.completion = completion;
    }

    @Override
    public void onFailure(int statusCode, ActionHistoryStore actionHistoryStore) {
        if (completion == null) {
            AbxLog.d("completion is null", true);
            return;
        }

        // Network or server failure; the status code is not passed on.
        completion.handle(ActionHistoryError.SYNC_SERVER_ERROR.getError());
    }

    @Override
    public void onSuccess(String response, int statusCode, final ActionHistoryStore actionHistoryStore) {
        if (completion == null) {
            AbxLog.d("completion is null", true);
            return;
        }

        // An empty body is reported as its own error, apart from a body that parses but holds no
        // histories.
        if (CommonUtils.isNullOrEmpty(response)) {
            completion.handle(ActionHistoryError.NULL_RESPONSE_ERROR.getError());
            return;
        }

        JSONArray jsonArray;
        // Malformed JSON and a missing "histories" key both fall back to an empty array, so the
        // caller then gets an empty Success list.
        try {
            jsonArray = new JSONObject(response).optJSONArray("histories");
        } catch (JSONException e) {
            AbxLog.e(e, true);
            jsonArray = new JSONArray();
        }
        if (jsonArray == null) {
            jsonArray = new JSONArray();
        }

        AbxLog.d(jsonArray.toString(), true);

        // JSON Parsing and save to the SqLite
        Result<Empty> result = Success.empty();
        // Each entry is inserted on its own; an entry without a "contents" object throws from
        // getJSONObject and is skipped while the loop goes on.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject history = jsonArray.getJSONObject(i);
                String contents = history.getJSONObject("contents").toString();
                // Absent optional fields take the optString/optLong/optInt defaults (empty string
                // or 0); server rows pass true in the slot where saveNotificationAction passes
                // false.
                actionHistoryStore.database.insertActionHistory(history.optString("id"), history.optString("type"),
                        contents, history.optLong("timestamp"), history.optString("campaign_id"),
                        history.optInt("campaign_revision_no"), history.optString("step_id"),
                        history.optString("cycle_time"), history.optString("action_group"), true,
                        history.optBoolean("is_read"));
            } catch (Exception e) {
                result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
            }
        }

        // Return list.
        List<ActionHistory> resultList = new ArrayList<>();
        // The list comes from the JSON, not from the database, so entries that failed to insert
        // are still returned.
        for (int i = 0; i < jsonArray.length(); i++) {
            resultList.add(ActionHistory.fromJSONObject(jsonArray.optJSONObject(i), true));
        }

        completion.handle(Success.of(resultList));
    }
}
