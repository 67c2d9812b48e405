/*
 * Implements SelveDexApi for when the SDK is disabled. Most operations only log a warning. If they
 * were given a completion or callback, they answer it at once with an error or failure result.
 * Three operations still do real work. fetchInstallReferrer reads the install referrer when none
 * is stored and then asks the controller to process its queue. deleteUserData and restartSdk build
 * a request through the repository and send it once. sdkHolder must be a ServiceContainer whose
 * listener is an SdkController, and sdkComponent must be a RepositoryImpl, because the working
 * methods cast them without checks.
 */
package io.selvedex.sdk.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.igaworks.v2.core.SelveDexRm;
import com.igaworks.v2.core.result.GetAttributionDataResult;
import com.igaworks.v2.core.result.OnDeferredDeeplinkResult;
import com.igaworks.v2.core.result.GetSubscriptionStatusResult;
import com.igaworks.v2.core.result.SetCiProfileResult;
import com.igaworks.v2.core.result.SetSubscriptionStatusResult;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DataRequest;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.PropertyUpdateBuilder;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Result2;
import io.selvedex.sdk.domain.model.SubscriptionStatus;
import io.selvedex.sdk.event.Component;
import io.selvedex.sdk.event.InstallReferrerTracker;
import io.selvedex.sdk.event.ServiceContainer;
import io.selvedex.sdk.network.Request;
import io.selvedex.sdk.network.RequestSender;
import io.selvedex.sdk.repository.AppComponents;
import io.selvedex.sdk.data.TrackedEvent;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.provider.RestartEventProvider;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.registry.DeleteUserDataCallback;
import io.selvedex.sdk.registry.RepositoryImpl;
import io.selvedex.sdk.registry.RestartSdkCallback;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class DisabledSelveDexApi implements SelveDexApi {
    /**
     * Used only by fetchInstallReferrer, which casts it to ServiceContainer to get the context and
     * the listener. The network paths reach their container through the repository's own component
     * field instead.
     */
    public final Component sdkHolder;
    /**
     * Cast to RepositoryImpl by deleteUserData and restartSdk; any other AppComponents type makes
     * those calls throw ClassCastException, which their catch blocks turn into a FAILURE result.
     */
    public final AppComponents sdkComponent;

    public DisabledSelveDexApi(String reason, Component sdkHolder, AppComponents sdkComponent) {
        // The reason is used only in this debug log; it is not kept in a field.
        AbxLog.d("ABX SDK가 Disabled 되었습니다. 이유는 = " + reason, true);
        this.sdkHolder = sdkHolder;
        this.sdkComponent = sdkComponent;
    }

    @Override
    public void initialize(Context context, String appId, String appSecret, Result2<String> result2) {
        final String msg = "Disabled된 ABX SDK의 Method가 호출되었습니다.";
        AbxLog.w("initialize-" + msg, true);
        // Reports FAILURE synchronously on the caller's thread, with the warning text as the
        // value, so the initialize callback never sees success here.
        result2.onResult(Result2.ResultCode.FAILURE, msg);
    }

    @Override
    public void fetchInstallReferrer() {
        // A new tracker is built on each call, so no referrer state is held between calls in this
        // object.
        InstallReferrerTracker referrerTracker = new InstallReferrerTracker(((ServiceContainer) sdkHolder).context, sdkHolder);
        // When a referrer is already stored, nothing happens: no fetch, no disconnect and no queue
        // processing.
        if (referrerTracker.isReferrerEmpty()) {
            // The completed flag is set to false before the asynchronous fetch starts.
            referrerTracker.setReferrerCompleted(false);
            referrerTracker.fetchReferrer(new InstallReferrerTracker.ReferrerCallback() {
                @Override
                public void onReferrerFetched(HashMap<String, Object> deeplinkData, InstallReferrerTracker referrerTracker) {
                    // deeplinkData is dereferenced here, so the tracker must deliver a non-null
                    // map.
                    AbxLog.d("getInstallReferrer success: " + deeplinkData.toString(), true);
                    // The tracker is disconnected before the queue runs, so each fetch is a single
                    // use of that connection.
                    referrerTracker.disconnect();
                    ((SdkController) ((ServiceContainer) sdkHolder).listener).processQueue();
                }
            });
        }
    }

    @Override
    public void saveUserProperty(PropertyUpdateBuilder builder) {
        AbxLog.w("saveUserProperty-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public Boolean saveUserPropertyWithoutEvent(PropertyUpdateBuilder builder) {
        AbxLog.w("saveUserPropertyWithoutEvent-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
        // Returns null rather than TRUE or FALSE, so callers that unbox the result need a null
        // check.
        return null;
    }

    @Override
    public void clearUserProperty() {
        AbxLog.w("clearUserProperty-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void getUserId(Completion<Result<String>> completion) {
        // The error goes to the completion before the warning is logged; a null completion is
        // skipped and only the log remains.
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("getUserId-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void login(String userId, Completion<Result<Response>> completion) {
        AbxLog.w("login-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void logout(Completion<Result<Response>> completion) {
        AbxLog.w("logout-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void logEvent(TrackedEvent event) {
        AbxLog.w("logEvent-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void logSameEventWithPaging(String s, String s2, List<JSONObject> list) {
        AbxLog.w("logSameEventWithPaging-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void flushAllEvents(Completion<Result<Empty>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("flushAllEvents-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void runOnIdleTime() {
        AbxLog.w("runOnIdleTime-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void onResume(Activity activity) {
        AbxLog.w("onResume-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void onPause() {
        AbxLog.w("onPause-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void deeplink(Activity activity) {
        AbxLog.w("deeplink-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void deeplinkWithIntent(Intent intent) {
        AbxLog.w("deeplinkWithIntent-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void putDataRegistry(TypedParam param) {
        AbxLog.w("putDataRegistry-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void deleteUserData(String jsonStr, Result2<String> callback) {
        AbxLog.d("Delete user data api called!", true);

        RepositoryImpl repository = (RepositoryImpl) sdkComponent;
        try {
            // build api request
            DataRequest dataRequest = new RestartEventProvider(repository.component, jsonStr, DataRequest.RequestType.DELETE).buildRequest();
            // The connection comes from repository.component, not from sdkHolder; both must be
            // ServiceContainer-backed for this path.
            Request apiRequest = ((ServiceContainer) repository.component).createApiConnection().post(dataRequest);
            // make request
            new RequestSender<>(new DeleteUserDataCallback(repository, callback), null).sendOnce(apiRequest);
        } catch (Exception e) {
            // Only exceptions thrown while building or starting the request land here. They are
            // logged and turned into FAILURE with the exception's toString as the value, so the
            // callback is not left unanswered.
            AbxLog.e("Delete API Request Error: ", e, true);
            callback.onResult(Result2.ResultCode.FAILURE, e.toString());
        }
    }

    @Override
    public void restartSdk(String userId, boolean isFromApplication, Result2<String> callback) {
        AbxLog.d("Restart SDK api called!", true);

        RepositoryImpl repository = (RepositoryImpl) sdkComponent;
        try {
            // repository.initialize(userId) produces the request body; a null userId is passed
            // straight through.
            DataRequest dataRequest = repository.initialize(userId);
            Request apiRequest = ((ServiceContainer) repository.component).createApiConnection().post(dataRequest);
            // Sent once, like deleteUserData; failures during the send itself reach
            // RestartSdkCallback, not the catch below.
            new RequestSender<>(new RestartSdkCallback(repository, isFromApplication, callback), null).sendOnce(apiRequest);
        } catch (Exception e) {
            AbxLog.e("Restart API Request Error: ", e, true);
            callback.onResult(Result2.ResultCode.FAILURE, e.toString());
        }
    }

    @Override
    public void fetchActionHistoryFromServer(@Nullable String userId, ActionHistoryIdType idType, List<String> namespaces, Completion<Result<List<ActionHistory>>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("fetchActionHistoryFromServer-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void insertPushData(String s) {
        AbxLog.w("insertPushData-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void getActionHistory(int i, int i2, List<String> list, Completion<Result<List<ActionHistory>>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("getActionHistory-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void getAllActionHistory(List<String> list, Completion<Result<List<ActionHistory>>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("getAllActionHistory-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void deleteActionHistory(@Nullable String userId, String dataToDelete, long deviceTimeEpochMicro, Completion<Result<Empty>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("deleteActionHistory-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void deleteAllActionHistory(@Nullable String userId, @Nullable ActionHistoryIdType idType, Completion<Result<Empty>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("deleteAllActionHistory-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void clearSyncedActionHistoryInLocalDb(Completion<Result<Empty>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("clearSyncedActionHistoryInLocalDB-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void clearAllActionHistoryInLocalDb() {
        AbxLog.w("clearAllActionHistoryInLocalDB-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void fetchInAppMessage(boolean isSilentFetch, Completion<Result<Empty>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("fetchInAppMessage-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("getAllInAppMessage-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void getAllSelfServeInAppMessages(SelveDexRm.GetSelfServeInAppMessagesCallback callback) {
        if (CommonUtils.notNull(callback)) {
            callback.onCallback(new ArrayList<>());
        }
        AbxLog.w("getAllSelfServeInAppMessagesDisabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void openInAppMessage2(String messageUuid, Completion<Result<Empty>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("openInAppMessage-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void deleteAllInAppMessageDbContents() {
        AbxLog.w("deleteAllInAppMessageDBContents-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void requestGetAttributionData(String applicationKey, SelveDexRm.GetAttributionDataCallback callback, DataRegistry registry) {
        if (CommonUtils.notNull(callback)) {
            // Returns -1 together with the UNKNOWN_ERROR value of the deferred-deeplink result
            // enum; applicationKey and registry are ignored.
            callback.onCallback(new GetAttributionDataResult(-1, OnDeferredDeeplinkResult.Result.UNKNOWN_ERROR.getValue()));
        }
        AbxLog.w("requestGetAttributionData-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void getSubscriptionStatus(SelveDexRm.GetSubscriptionStatusCallback callback, DataRegistry registry) {
        if (CommonUtils.notNull(callback)) {
            // Answers with the fixed pair -1 and -255, the same codes used by
            // setSubscriptionStatus and setCiProperty below.
            callback.onCallback(new GetSubscriptionStatusResult(-1, -255));
        }
        AbxLog.w("getSubscriptionStatus-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void setSubscriptionStatus(SubscriptionStatus subscriptionStatus, SelveDexRm.SetSubscriptionStatusCallback callback, DataRegistry registry) {
        if (CommonUtils.notNull(callback)) {
            callback.onCallback(new SetSubscriptionStatusResult(-1, -255));
        }
        AbxLog.w("setSubscriptionStatus-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void setCiProperty(String key, String value, SelveDexRm.SetCiProfileCallback callback, DataRegistry registry) {
        if (CommonUtils.notNull(callback)) {
            callback.onCallback(new SetCiProfileResult(-1, -255));
        }
        AbxLog.w("setCiProperty-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }
}
