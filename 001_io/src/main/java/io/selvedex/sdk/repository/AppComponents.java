/*
 * Declares the operations the SDK core needs from its data layer. Some return their value at once,
 * such as event models, keys, the user id and the init request. Others are asynchronous and report
 * through a Completion that carries a Result, where Empty stands for success without data. Action
 * history calls can be scoped by a nullable client token, by an id type, by a campaign id list or
 * by an index range.
 */
package io.selvedex.sdk.repository;

import io.selvedex.sdk.data.TrackedEvent;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DataRequest;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.domain.model.Result;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The SDK's repository: turns tracked events into event models, reads the user id, fetches
 * in-app messages, builds the init/restart request and keeps the action history. Implemented by
 * registry.RepositoryImpl.
 */
public interface AppComponents {
    EventModel createEventModel(TrackedEvent eventRecord);

    String buildKey(String groupCode, String eventName);

    String getUserId();

    boolean isUserIdMatched(String loginId);

    void fetchInAppMessage(boolean forceRefresh, Completion<Result<Empty>> completion);

    DataRequest initialize(String groupCode);

    void restartSdk(boolean isServerSync, boolean adIdTrackingEnable);

    void getActionHistoryByIdType(@Nullable String clientToken, ActionHistoryIdType idType, List<String> campaignIds, Completion<Result<List<ActionHistory>>> completion);

    void saveNotification(String payload);

    /**
     * startIndex and endIndex bound a range that campaignIds filters further.
     */
    void getActionHistoryRange(int startIndex, int endIndex, List<String> campaignIds, Completion<Result<List<ActionHistory>>> completion);

    void getActionHistoryByIds(List<String> campaignIds, Completion<Result<List<ActionHistory>>> completion);

    /**
     * The caller supplies the timestamp, so the stored time is not taken from the clock here.
     */
    void insertActionHistory(@Nullable String clientToken, String historyId, long timestamp, Completion<Result<Empty>> completion);

    void deleteActionHistory(@Nullable String clientToken, @Nullable ActionHistoryIdType idType, Completion<Result<Empty>> completion);

    void checkActionHistoryDb(Completion<Result<Empty>> completion);

    /**
     * This takes no completion, unlike deleteActionHistory, so callers cannot see whether the
     * clear succeeded.
     */
    void clearAllActionHistoryAsync();

    void startTvAttribution(String dfnId);
}
