/*
 * Implements every SdkConfiguration operation for an SDK that has been switched off. Most methods
 * only log a warning, initialize returns an Error, hasHandler returns null, and the callback
 * methods hand an Error to their completion before logging. deleteUserData and restartSDK are the
 * only calls that still do work: each runs a task against the stored DomainService and returns
 * that task's result, so these two calls keep working after the SDK is disabled.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.data.unit.DataUnit;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.DomainService;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.EvaluationInput;
import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.task.DeleteDeviceTask;
import io.selvedex.sdk.domain.task.DeleteUserTask;

import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONObject;

public final class DisabledSdkConfiguration implements SdkConfiguration {
    /**
     * Domain service kept only for deleteUserData and restartSDK; no other method reads it.
     */
    private final DomainService domain;
    /**
     * Logs the reason once, when the instance is built; the reason is only concatenated into the
     * log text, so a null reason prints as "null".
     */
    public DisabledSdkConfiguration(String reason, DomainService domain) {
        AbxLog.d("ABX SDK가 Disabled 되었습니다. 이유는 = " + reason, true);
        this.domain = domain;
    }

    @Override
    public Result<String> initialize(Context context, String appkey, String secretKey) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
        return Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다.");
    }

    @Override
    public void evaluate(EvaluationInput i) { AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true); }

    @Override
    public Boolean hasHandler(EvaluationInput i) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
        return null;
    }

    @Override
    public void setConfig(Event event) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void sendEvents(String evtType, List<JSONObject> events) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void flush() { AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false); }

    @Override
    public void onResume(Activity activity) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void onPause() {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void onStop(Activity activity) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void handleDeeplink(Intent context) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void handleNotification(DataUnit d) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public Result<Empty> deleteUserData(String key) {
        AbxLog.d("Delete user data api called!", true);
        return new DeleteDeviceTask(domain, key).execute();
    }

    @Override
    public Result<Empty> restartSDK(String key) {
        AbxLog.d("Restart SDK api called!", true);
        return new DeleteUserTask(this.domain, key).execute();
    }

    @Override
    public void fetchActionHistoryFromServer(@Nullable String userId, ActionHistoryIdType idType, List<String> actionKeys,
        Completion<Result<List<ActionHistory>>> completion) {
        // The completion is invoked on the caller's thread, before the warning is logged, and
        // always receives an Error, never a list.
        completion.handle(Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void setUserId(String userId) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);

    }

    @Override
    public void getActionHistory(int count,
        int page, List<String> keys,
        Completion<Result<List<ActionHistory>>> completion) {
        // As in fetchActionHistoryFromServer, the callback gets the Error synchronously and the
        // count, page and keys are ignored.
        completion.handle(Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void getAllActionHistory(List<String> keys,
        Completion<Result<List<ActionHistory>>> completion) {
        completion.handle(Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void deleteActionHistory(@Nullable String userKey, String actionSearchKey, long actionSearchValue,
        Completion<Result<Empty>> completion) {
        // Deletion requests are not carried out; the completion only receives an Error.
        completion.handle(Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void deleteAllActionHistory(@Nullable String deviceId, @Nullable ActionHistoryIdType idType,
        Completion<Result<Empty>> completion) {
        completion.handle(Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion) {
        completion.handle(Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    /**
     * Only logs; this state has no engine or task to stop.
     */
    @Override
    public void shutdown() { AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false); }

}
