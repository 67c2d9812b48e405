/*
 * Each constant carries a fixed message. getErrorMessage returns that text, and getError wraps it
 * in an Error for whatever result type the caller needs.
 */
package io.selvedex.sdk.domain.model;

/**
 * The ways an action history operation can fail. getError() gives the failed Result that is passed
 * to the caller's completion.
 */
public enum ActionHistoryError {
    SQLITE_QUERY_ERROR("ActionHistory SQLite query failed"),
    NULL_ID_ERROR("ActionHistory id (user id or adid) is null"),
    NO_APPKEY_ERROR("ActionHistory appkey is null"),
    NULL_ACTION_HISTORY_API_MODEL_ERROR("ActionHistory API request model is null"),
    NULL_RESPONSE_ERROR("ActionHistory server response is null"),
    SYNC_SERVER_ERROR("ActionHistory server sync failed"),
    DELETE_REMOTE_DB_FAIL_ERROR("ActionHistory server delete failed"),
    NO_JSON_VALUE_ERROR("ActionHistory JSON value is null");

    private final String errorMessage;

    ActionHistoryError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * T is inferred at the call site, so one constant can fail a completion of any result type,
     * such as a list of entries or a plain flag.
     */
    public <T> Error<T> getError() {
        return Error.of(errorMessage);
    }
}
