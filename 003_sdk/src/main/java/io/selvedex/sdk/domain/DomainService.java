/*
 * Declares the operations of the SDK engine: lifecycle, session and activity callbacks, config and
 * in-app message fetches, device and user identity, event tracking, push handling, data deletion
 * requests, action history, in-app message evaluation and queue upkeep. The task classes in the
 * task package each keep a reference of this type. Some of those classes call exactly one method
 * here, such as deleteDevice, deleteUser, endSession, shutdown, flushQueue, handlePush or
 * evaluate. The others only store that method's arguments. Results come back in two ways:
 * deleteDevice and deleteUser return a Result directly, while action-history methods report
 * through a Completion callback.
 */
package io.selvedex.sdk.domain;

import android.app.Activity;

import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.EvaluationInput;
import io.selvedex.sdk.domain.model.Result;

import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Domain-layer facade for the SDK engine.
 */
public interface DomainService {

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    void initialize();

    /**
     * ShutdownTask.execute calls this and returns null as its Void result.
     */
    void shutdown();

    void restoreState();

    // ── Session ───────────────────────────────────────────────────────────────

    void startSession();

    /**
     * EndSessionTask.execute is a thin wrapper over this call.
     */
    void endSession();

    void onBackground();

    void onForeground();

    /**
     * Activity resume and pause take the Activity itself, unlike onBackground and onForeground,
     * which take no arguments.
     */
    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    // ── Config & IAM ──────────────────────────────────────────────────────────

    void refreshConfig();

    void requestIamCampaigns();

    // ── Device Registration ───────────────────────────────────────────────────

    void registerDevice();

    // ── User Identity ─────────────────────────────────────────────────────────

    void setUserId(String userId);

    // ── Events ────────────────────────────────────────────────────────────────

    /**
     * @param event      event name
     * @param properties list of {@link JSONObject} property objects
     */
    void trackEvent(String event, List<JSONObject> properties);

    /**
     * PushHandleTask.execute forwards its Event here unchanged.
     */
    void handlePush(Event event);

    // ── GDPR ──────────────────────────────────────────────────────────────────

    Result<Empty> deleteDevice(String deviceId);

    /**
     * DeleteUserTask.execute returns this Result as is, so any failure travels inside the Result,
     * not through a callback.
     */
    Result<Empty> deleteUser(String userId);

    // ── Action History ────────────────────────────────────────────────────────

    void fetchActionHistory(
            @Nullable String key,
            ActionHistoryIdType idType,
            List<String> properties,
            Completion<Result<List<ActionHistory>>> completion);

    /**
     * Takes a single history ID and returns nothing, so callers get no signal of success.
     */
    void clearCache(String historyId);

    /**
     * The parameter order is limit then offset; ActionHistoryPageTask stores offset before limit,
     * so match arguments by name, not position.
     */
    void fetchActionHistoryPage(
            int limit, int offset,
            List<String> properties,
            Completion<Result<List<ActionHistory>>> completion);

    void fetchActionHistoryByKeys(
            List<String> keys,
            Completion<Result<List<ActionHistory>>> completion);

    /**
     * The key may be null, and time is a long; TrackEventTask holds fields of exactly this shape.
     */
    void sendAction(
            @Nullable String key,
            String actionId,
            long time,
            Completion<Result<Empty>> completion);

    void deleteActionHistory(
            @Nullable String key,
            @Nullable ActionHistoryIdType idType,
            Completion<Result<Empty>> completion);

    void deleteAllActionHistory(
            Completion<Result<Empty>> completion);

    // ── IAM Evaluation ────────────────────────────────────────────────────────

    Boolean evaluate(EvaluationInput input);

    // ── Internals ─────────────────────────────────────────────────────────────

    void flushQueue();

    /**
     * Declared beside flushQueue with no arguments and no result; any outcome must be observed
     * through other state.
     */
    void sync();
}
