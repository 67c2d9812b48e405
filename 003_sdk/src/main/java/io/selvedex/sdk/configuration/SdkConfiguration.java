/*
 * Declares the full set of operations the SDK exposes, so that each state of the SDK can supply
 * its own implementation; an initializing one and a disabled one implement it here. Synchronous
 * calls return a Result, while action-history operations report back through a Completion callback
 * instead.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.data.unit.DataUnit;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.EvaluationInput;
import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.Result;

import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONObject;

public interface SdkConfiguration {
    Result<String> initialize(Context context, String appkey, String secretKey);

    void evaluate(EvaluationInput i);

    /**
     * This is a nullable Boolean, and both implementations shown return null.
     */
    Boolean hasHandler(EvaluationInput i);

    void setConfig(Event event);

    void sendEvents(String evtType, List<JSONObject> event);

    void flush();

    void onResume(final Activity activity);

    void onPause();

    void onStop(final Activity activity);

    void handleDeeplink(final Intent context);

    void handleNotification(DataUnit input);

    /**
     * Returns a Result instead of throwing, so callers can inspect a failure directly.
     */
    Result<Empty> deleteUserData(String deviceId);

    Result<Empty> restartSDK(String deviceId);

    /**
     * The outcome arrives through the completion rather than a return value; both implementations
     * shown call it on the calling thread.
     */
    void fetchActionHistoryFromServer(@Nullable String userId, ActionHistoryIdType trackingIdType, List<String> actionKeys, Completion<Result<List<ActionHistory>>> completion);

    void setUserId(String id);

    void getActionHistory(int count, int page, List<String> actionKeys, Completion<Result<List<ActionHistory>>> completion);

    void getAllActionHistory(List<String> actionKeys, Completion<Result<List<ActionHistory>>> completion);

    void deleteActionHistory(@Nullable String userKey, String actionSearchKey, long actionSearchValue, Completion<Result<Empty>> completion);

    void deleteAllActionHistory(@Nullable String searchValue, @Nullable ActionHistoryIdType searchKey, Completion<Result<Empty>> completion);

    void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion);

    void shutdown();
}
