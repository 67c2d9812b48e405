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
import io.selvedex.sdk.device.DeviceInfoCollector;
import io.selvedex.sdk.device.DeviceInfoListener;
import io.selvedex.sdk.device.StaticDeviceInfoCollector;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.PropertyUpdateBuilder;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Result2;
import io.selvedex.sdk.domain.model.SubscriptionStatus;
import io.selvedex.sdk.event.Component;
import io.selvedex.sdk.event.InstallReferrerTracker;
import io.selvedex.sdk.event.ServiceContainer;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.repository.AppComponents;
import io.selvedex.sdk.exception.ActionException;
import io.selvedex.sdk.data.TrackedEvent;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Controller used while the SDK is still initializing. Apart from initialize and
 * fetchInstallReferrer, calls are dropped, report an error to their callback, throw
 * ActionException, or do both.
 */
public class PreInitController implements SelveDexApi {

    public Component components;
    public AppComponents config;

    public PreInitController(Component components, AppComponents config) {
        super();
        this.components = components;
        this.config = config;
    }

    @Override
    public void initialize(Context context, String appKey, String secretKey, Result2<String> callback) {

        AbxLog.d("Trying to initialize Selvedex Remastered SDK",true);
        AbxLog.d("SDK Version :: 2.5.1.7",true);

        if (components == null) {
            callback.onResult(Result2.ResultCode.FAILURE, "InitializngABXContext.initialize is called before startcontroller");
            return;
        }

        ((ServiceContainer) this.components).context = context;
        boolean isValidKey = false;

        //raw key 유효성체크
        if (CommonUtils.isNullOrEmpty(appKey) || appKey.length() != 22) {
         AbxLog.e("AppKey가 길이 22의 문자열이 아닙니다.", true);

        } else if (CommonUtils.isNullOrEmpty(secretKey) || secretKey.length() != 22) {
            AbxLog.e("SecretKey가 길이 22의 문자열이 아닙니다.", true);
        } else {
            AbxLog.d("Both AppKey and SecretKey are valid", true);
            //raw key 저장
            DataRegistry dataRegistry = ((ServiceContainer) this.components).keyValueStore;
            // The keys are stored only when both pass the check. A single bad key stores neither.
            dataRegistry.put(new TypedParam(DataKey.STRING_APPKEY, appKey, 5, "Initializing", false));
            dataRegistry.put(new TypedParam(DataKey.STRING_SECRETKEY, secretKey, 5, "Initializing", false));
            isValidKey = true;
        }

        //잘못된 키 에러출력
        if (!isValidKey) {
            callback.onResult(Result2.ResultCode.FAILURE, "Error occurred while processing appKey / secretKey.");
            return;
        }

        // Final local so the anonymous listener below can capture it.
        final Result2<String> resultCallback = callback;

        // This fires once the advertising id is resolved. The caller's callback is then wrapped in
        // InitResultCallback, so the result the caller sees is decided there.
        DeviceInfoListener deviceInfoListener = new DeviceInfoListener() {

            @Override
            public void onReady() {
                AbxLog.d("프로바이더 초기화에 성공했습니다.-io.selvedex.sdk.data.dataprovider.DeviceRealtimeDataProvider",true);

                ((ServiceContainer) components).eventConnector.requestAppConfig(new InitResultCallback(PreInitController.this, resultCallback));
            }
        };

        // The order matters: static device info is collected, initial device info is reported, and
        // only then is the advertising id resolved. If any step throws, the later steps are
        // skipped and the listener may never be registered.
        try{
            StaticDeviceInfoCollector staticDeviceInfoCollector = ((ServiceContainer) this.components).installInfo;
            DeviceInfoCollector deviceInfoCollector = ((ServiceContainer) this.components).referrer;

            //static 한 데이터 초기화
            staticDeviceInfoCollector.collectDeviceInfo();
            AbxLog.d("프로바이더 초기화에 성공했습니다.-" + StaticDeviceInfoCollector.class.getName(),true);

            //initial 데이터 수집
            deviceInfoCollector.reportInitialDeviceInfo();
            deviceInfoCollector.resolveAdvertisingId(deviceInfoListener);


        } catch (Exception e) {
            AbxLog.e("컴포넌트를 만들지 못했습니다.", e, true);
            callback.onResult(Result2.ResultCode.FAILURE, "Error occurred while initializing components.");
        }

    }

    @Override
    public void fetchInstallReferrer() {

        // The tracker is built from the context that initialize stored in the ServiceContainer.
        InstallReferrerTracker mInstallReferrerTracker = new InstallReferrerTracker(((ServiceContainer) components).context, components);


        // A fetch starts only when no referrer is stored yet. The completed flag is cleared before
        // fetching.
        if (mInstallReferrerTracker.isReferrerEmpty()) {
            mInstallReferrerTracker.setReferrerCompleted(false);
            mInstallReferrerTracker.fetchReferrer(new InstallReferrerTracker.ReferrerCallback() {
                @Override
                public void onReferrerFetched(HashMap<String, Object> referrer, InstallReferrerTracker tracker) {
                    AbxLog.d("getInstallReferrer success: " + referrer.toString(), true);

                    // After the referrer arrives, the connection is closed and the queue in
                    // SdkController is processed. The cast assumes the container's listener is an
                    // SdkController.
                    tracker.disconnect();
                    //queue 처리
                    ((SdkController)((ServiceContainer)components).listener).processQueue();

                }
            });
        }
    }

    /**
     * Events logged in this state are dropped without any error.
     */
    @Override
    public void logEvent(TrackedEvent event) {}

    @Override
    public void logSameEventWithPaging(String namespace, String key, List<JSONObject> values) {}

    /**
     * The completion receives the "call ignored" error and then ActionException is thrown anyway.
     * Callers must handle the exception even after their completion has run. The methods below
     * follow the same pattern.
     */
    @Override
    public void flushAllEvents(Completion<Result<Empty>> completion) {
        if(CommonUtils.notNull(completion)) {
            completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "flushAllEvents")));
        }

        throw new ActionException();
    }

    @Override
    public void saveUserProperty(PropertyUpdateBuilder propertyUpdateBuilder) {

    }

    /**
     * This returns null, not a Boolean value, so callers must check for null before unboxing.
     */
    @Override
    public Boolean saveUserPropertyWithoutEvent(PropertyUpdateBuilder propertyUpdateBuilder) {
        return null;
    }

    @Override
    public void clearUserProperty() {

    }

    /**
     * Unlike its siblings, this only reports the error and does not throw.
     */
    @Override
    public void getUserId(Completion<Result<String>> completion) {
        if(CommonUtils.notNull(completion)) {
            completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "getUserId")));
        }

    }

    @Override
    public void login(String userId, Completion<Result<Response>> completion) {
        throw new ActionException();
    }

    @Override
    public void logout(Completion<Result<Response>> completion) {
        throw new ActionException();
    }

    @Override
    public void runOnIdleTime() {

    }

    @Override
    public void onResume(Activity activity) {
        throw new ActionException();
    }

    @Override
    public void onPause() {
        throw new ActionException();
    }

    @Override
    public void deeplink(Activity activity) {
        throw new ActionException();
    }

    @Override
    public void deeplinkWithIntent(Intent intent) {
        throw new ActionException();
    }

    @Override
    public void putDataRegistry(TypedParam typedParam) {
        throw new ActionException();
    }

    /**
     * The callback is used without a null check. FAILURE is reported and nothing is thrown.
     */
    @Override
    public void deleteUserData(String userId, Result2<String> callback) {
        callback.onResult(Result2.ResultCode.FAILURE, String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "deleteUserData"));
    }

    @Override
    public void restartSdk(String className, boolean includeTemporaryContents, Result2<String> callback) {
        callback.onResult(Result2.ResultCode.FAILURE, String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "restartSDK"));
    }

    @Override
    public void fetchActionHistoryFromServer(@Nullable String opt, ActionHistoryIdType idType, List<String> appGroupInfoList, Completion<Result<List<ActionHistory>>> completion) {
        if(CommonUtils.notNull(completion)) {
            completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "fetchActionHistoryFromServer")));
        }

        throw new ActionException();
    }

    @Override
    public void insertPushData(String token) {
        throw new ActionException();
    }

    @Override
    public void getActionHistory(int pageSize, int offset, List<String> appGroupInfoList, Completion<Result<List<ActionHistory>>> completion) {
        if(CommonUtils.notNull(completion)) {
            completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "getActionHistory")));
        }

        throw new ActionException();
    }

    @Override
    public void getAllActionHistory(List<String> appGroupInfoList, Completion<Result<List<ActionHistory>>> completion) {
        if(CommonUtils.notNull(completion)) {
            completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "getAllActionHistory")));
        }

        throw new ActionException();
    }

    @Override
    public void deleteActionHistory(@Nullable  String opt, String idTypeId, long timestamp, Completion<Result<Empty>> completion) {
        if(CommonUtils.notNull(completion)) {
            completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "deleteActionHistory")));
        }

        throw new ActionException();
    }

    @Override
    public void deleteAllActionHistory(@Nullable String opt, @Nullable ActionHistoryIdType idType, Completion<Result<Empty>> completion) {
        if(CommonUtils.notNull(completion)) {
            completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "deleteAllActionHistory")));
        }

        throw new ActionException();
    }

    @Override
    public void clearSyncedActionHistoryInLocalDb(Completion<Result<Empty>> completion) {
        if(CommonUtils.notNull(completion)) {
            completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "clearSyncedActionHistoryInLocalDB")));
        }

        throw new ActionException();
    }

    @Override
    public void clearAllActionHistoryInLocalDb() {
        throw new ActionException();
    }

    @Override
    public void fetchInAppMessage(boolean bForceUpdate, Completion<Result<Empty>> completion) {
        if(CommonUtils.notNull(completion)) {
            completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "fetchInAppMessage")));
        }

        throw new ActionException();
    }

    @Override
    public void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion) {
        if(CommonUtils.notNull(completion)) {
            completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "getAllInAppMessage")));
        }

        throw new ActionException();
    }

    /**
     * The callback receives an empty list, not an error, before the exception is thrown.
     */
    @Override
    public void getAllSelfServeInAppMessages(SelveDexRm.GetSelfServeInAppMessagesCallback getSelfServeInAppMessagesCallback) {
        if(CommonUtils.notNull(getSelfServeInAppMessagesCallback)) {
            getSelfServeInAppMessagesCallback.onCallback(new ArrayList<>());
        }

        throw new ActionException();
    }

    @Override
    public void openInAppMessage2(String instantCampaignId, Completion<Result<Empty>> completion) {
        if(CommonUtils.notNull(completion)) {
            completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "openInAppMessage")));
        }

        throw new ActionException();
    }

    @Override
    public void deleteAllInAppMessageDbContents() {
        throw new ActionException();
    }

    /**
     * The callback receives a failure result with code -1 before the exception is thrown.
     */
    @Override
    public void requestGetAttributionData(String jsonString, SelveDexRm.GetAttributionDataCallback callback, DataRegistry dataRegistry) {
        if(CommonUtils.notNull(callback)) {
            callback.onCallback(new GetAttributionDataResult(-1, OnDeferredDeeplinkResult.Result.UNKNOWN_ERROR.getValue()));
        }

        throw new ActionException();
    }

    @Override
    public void getSubscriptionStatus(SelveDexRm.GetSubscriptionStatusCallback callback, DataRegistry dataRegistry) {
        if(CommonUtils.notNull(callback)) {
            callback.onCallback(new GetSubscriptionStatusResult(-1, -255));
        }

        throw new ActionException();
    }

    @Override
    public void setSubscriptionStatus(SubscriptionStatus status, SelveDexRm.SetSubscriptionStatusCallback callback, DataRegistry dataRegistry) {
        if(CommonUtils.notNull(callback)) {
            callback.onCallback(new SetSubscriptionStatusResult(-1, -255));
        }

        throw new ActionException();
    }

    @Override
    public void setCiProperty(String key, String value, SelveDexRm.SetCiProfileCallback callback, DataRegistry dataRegistry) {
        if(CommonUtils.notNull(callback)) {
            callback.onCallback(new SetCiProfileResult(-1, -255));
        }

        throw new ActionException();
    }
}
