/*
 * Gives the SDK a Result-based interface over the local ActionHistory table. It covers inserting
 * server histories from JSON, reading pages or types, and deleting by id and timestamp, by sync
 * state, by age or all at once. Reads and inserts go through ActionHistoryDatabase methods, while
 * deletes open the writable database directly and build their where clauses here. Each method maps
 * any exception to SQLITE_QUERY_ERROR without logging it, so callers branch only on the Result.
 */
package io.selvedex.sdk.actionhistory;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps ActionHistoryDatabase so that SQLite failures come back as ActionHistoryError results and
 * are never thrown to callers.
 */
public final class ActionHistoryStore {
    public Context context;
    private DataRegistry registry;
    public ActionHistoryDatabase database;

    public ActionHistoryStore(final Context context, final DataRegistry registry) {
        this.context = context;
        this.registry = registry;
        // The helper is built once here, and every method below shares it.
        this.database = new ActionHistoryDatabase(this.context);
    }

    /**
     * A null array fails at once. Otherwise every element is tried, and a failed element does not
     * stop the rest. An empty array returns success.
     */
    public final Result<Empty> insertActionHistories(@Nullable JSONArray jsonActionHistories) {
        // The result starts as success, so when the loop never runs for an empty array, this value
        // is returned unchanged.
        Result<Empty> result = Success.empty();
        if (jsonActionHistories == null) {
            return ActionHistoryError.NO_JSON_VALUE_ERROR.getError();
        }

        for (int i = 0; i < jsonActionHistories.length(); i++) {
            try {
                // getJSONObject throws for an element that is not an object. The catch turns that
                // into the error result and goes on with the next element.
                JSONObject jsonActionHistory = jsonActionHistories.getJSONObject(i);

                // Rows from this path are always stored as server-synced. A repeated id replaces
                // the earlier row. Missing fields become "" or 0, and contents becomes "" when it
                // is absent or not an object.
                database.insertActionHistory(
                        jsonActionHistory.optString("id"),
                        jsonActionHistory.optString("type"),
                        Optional.ofNullable(jsonActionHistory.optJSONObject("contents"))
                                .map(JSONObject::toString)
                                .orElseGet(() -> ""),
                        jsonActionHistory.optLong("timestamp"),
                        jsonActionHistory.optString("campaign_id"),
                        jsonActionHistory.optInt("campaign_revision_no"),
                        jsonActionHistory.optString("step_id"),
                        jsonActionHistory.optString("cycle_time"),
                        jsonActionHistory.optString("action_group"),
                        true,
                        jsonActionHistory.optBoolean("is_read")
                );
            } catch (Exception e) {
                // Later successes do not reset this, so the result reports whether any element
                // failed.
                result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
            }
        }

        return result;
    }

    public final Result<List<ActionHistory>> getActionHistories(int startIndex, int count, List<String> actionTypes) {
        try {
            // startIndex and count are passed straight to the query, and any exception, including
            // one caused by a bad range, becomes SQLITE_QUERY_ERROR.
            List<ActionHistory> actionHistories = database.queryActionHistories(startIndex, count, actionTypes);

            return Success.of(actionHistories);
        } catch (Exception e) {
            return ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
    }

    public final Result<List<ActionHistory>> getActionHistoriesByType(List<String> actionTypes) {
        try {
            // No range is applied here, so every row of the given types is loaded in one list.
            List<ActionHistory> actionHistories = database.queryActionHistoriesByType(actionTypes);

            return Success.of(actionHistories);
        } catch (Exception e) {
            return ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
    }

    public final Result<Empty> deleteActionHistory(String historyId, long timeStamp) {
        try {
            // getWritableDatabase opens or reuses the helper's connection, and a failure to open
            // falls into the same catch as the delete.
            SQLiteDatabase db = database.getWritableDatabase();

            // Removes only synced rows that match both the id and the timestamp. Deleting zero
            // rows still returns success. A null id is matched as the text 'null'.
            int deletedRowCount = db.delete(
                    "ActionHistory",
                    "HistoryId = " + DatabaseUtils.sqlEscapeString(String.valueOf(historyId)) + " AND "
                            + "TimeStamp = " + timeStamp + " AND "
                            + "IsServerSynced = 1",
                    null
            );

            AbxLog.d("deleteActionHistory: Deleted row count = " + deletedRowCount, true);
            return Success.empty();
        } catch (Exception e) {
            return ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
    }

    public final Result<Empty> deleteSyncedActionHistories() {
        try {
            SQLiteDatabase db = database.getWritableDatabase();

            // Unsynced rows are left in place.
            int deletedRowCount = db.delete(
                    "ActionHistory",
                    "IsServerSynced = 1",
                    null
            );

            AbxLog.d("clearSyncedActionHistoryInLocalDB: Deleted row count = " + deletedRowCount, true);
            return Success.empty();
        } catch (Exception e) {
            return ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
    }

    public final Result<Empty> deleteAllActionHistories() {
        try {
            SQLiteDatabase db = database.getWritableDatabase();
            // The where clause "1" matches every row.
            int deletedRowCount = db.delete(
                    "ActionHistory",
                    "1",
                    null
            );

            AbxLog.d("clearAllActionHistoryInLocalDB: Deleted row count = " + deletedRowCount, true);

            return Success.empty();
        } catch (Exception e) {
            return ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
    }

    public final Result<Long> getLastServerTimeStamp() {
        try {
            // The long is boxed into Result<Long>. What an empty table yields is decided by
            // queryLastServerTimeStamp.
            long lastServerTimeStamp = database.queryLastServerTimeStamp();
            return Success.of(lastServerTimeStamp);
        } catch (Exception e) {
            return ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
    }

    public final Result<Empty> deleteOutdatedActionHistories(long timeStamp) {
        try {
            SQLiteDatabase db = database.getWritableDatabase();
            // Removes only unsynced rows strictly older than timeStamp. Synced rows are kept
            // whatever their age.
            int deletedRowCount = db.delete(
                    "ActionHistory",
                    "IsServerSynced = 0 AND " + "TimeStamp < " + timeStamp,
                    null
            );

            AbxLog.d("deleteOutdatedPushData: Deleted row count = " + deletedRowCount, true);
            return Success.empty();
        } catch (Exception e) {
            return ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
    }
}
