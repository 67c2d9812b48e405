/*
 * Holds one action history entry as final fields. The entry is built either directly from stored
 * columns or from server JSON through fromJSONObject, and in both cases the caller decides whether
 * it counts as synced with the server.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONObject;

/**
 * One action history entry (a received push or a server-side action), as stored in the
 * ActionHistory table or returned by the action history server.
 */
public class ActionHistory {
    public final String historyId;
    public final String actionType;
    public final String contents;
    public final long timestamp;
    public final String groupCode;
    public final boolean isServerSynced;
    public final boolean isRead;

    public ActionHistory(String historyId, String actionType, String contents, long timestamp,
                         String groupCode, boolean isServerSynced, boolean isRead) {
        this.historyId = historyId;
        this.actionType = actionType;
        this.contents = contents;
        this.timestamp = timestamp;
        this.groupCode = groupCode;
        this.isServerSynced = isServerSynced;
        this.isRead = isRead;
    }

    /**
     * Reads one entry of the server's "histories" array, with the keys the database rows are
     * stored from. A missing contents object gives "".
     */
    public static ActionHistory fromJSONObject(JSONObject history, boolean isServerSynced) {
        // optJSONObject also gives null when the key holds a value that is not an object, so such
        // contents are stored as "" as well.
        JSONObject contents = history.optJSONObject("contents");
        // The org.json opt getters do not throw on absent keys. A missing id or type becomes "", a
        // missing timestamp 0, and a missing is_read false.
        return new ActionHistory(
                history.optString("id"),
                history.optString("type"),
                (contents == null) ? "" : contents.toString(),
                history.optLong("timestamp"),
                CommonUtils.convertNullStringToNull(history.optString("action_group")),
                isServerSynced,
                history.optBoolean("is_read")
        );
    }
}
