/*
 * Serves as the SdkConfiguration used while the SDK is starting. Only initialize does real work:
 * it validates the app key and secret key, saves them to the preference store, starts the engine,
 * flushes pending events, checks whether the SDK is disabled, and finally prepares and initializes
 * the data providers. The ComponentLocator given to the constructor is initialized there and must
 * be non-null for initialize to proceed. Other calls are rejected in one of four ways: lifecycle,
 * deeplink, notification, setUserId and shutdown throw NotAllowedInStateException; history calls
 * hand an Error to their completion and then throw; the two delete calls return an Error; and
 * evaluate, setConfig, sendEvents and flush do nothing.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.data.provider.DataProvider;
import io.selvedex.sdk.data.provider.ProviderCallback;
import io.selvedex.sdk.data.unit.ConfigKeys;
import io.selvedex.sdk.data.unit.DataUnit;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentLocator;
import io.selvedex.sdk.component.SafeGetter;
import io.selvedex.sdk.domain.DomainService;
import io.selvedex.sdk.domain.exception.NotAllowedInStateException;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.EvaluationInput;
import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.domain.task.EngineHolder;
import io.selvedex.sdk.domain.task.FlushTask;
import io.selvedex.sdk.domain.task.ShutdownTask;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.SdkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.json.JSONObject;

public final class InitializingSdkConfiguration implements SdkConfiguration {

    /**
     * Supplies the context, the preference store and the providers; it may be null, in which case
     * initialize returns an Error at once.
     */
    private ComponentLocator controller;
    private DomainService domain;

    public InitializingSdkConfiguration(ComponentLocator controller, DomainService d) {
        this.controller = controller;
        this.domain = d;
        // The locator is initialized here, once per instance, so that initialize can later ask it
        // for the preference store and the providers.
        if (this.controller != null) {
            this.controller.initialize();
        }
    }

    @Override
    public Result<String> initialize(Context context, String appkey, String secretKey) {
        AbxLog.d("Trying to initialize Selvedex Remastered SDK", true);
        AbxLog.d("SDK Version :: 2.2.0.0", true);

        // A null locator ends initialize before any key check or engine start.
        if (controller == null) {
            return Error.of("InitializngABXContext.initialize is called before startcontroller");
        }

        // The context is set before validation, so it is in place even when the keys are rejected.
        controller.setContext(context);

        boolean validKeys = false;

        // Both keys must be exactly 22 characters. For example, a 21-character app key logs an
        // error and skips the secret key check entirely, so only the first bad key is reported.
        if (CommonUtils.isNullOrEmpty(appkey) || appkey.length() != 22) {
            AbxLog.e("AppKey가 길이 22의 문자열이 아닙니다.", true);
        } else if (CommonUtils.isNullOrEmpty(secretKey) || secretKey.length() != 22) {
            AbxLog.e("SecretKey가 길이 22의 문자열이 아닙니다.", true);
        } else {
            AbxLog.d("Both AppKey and SecretKey are valid", true);
            validKeys = true;

            // If the preference store cannot be obtained, the keys are not saved, yet validKeys
            // stays true and initialization continues.
            SafeGetter.getOrEmpty(controller::getPreferenceStore)
                    .ifPresent(registry -> {
                        registry.updateUnit(new DataUnit(
                                ConfigKeys.STRING_APPKEY,
                                appkey,
                                5,
                                "Initializing",
                                false));
                        registry.updateUnit(new DataUnit(
                                ConfigKeys.STRING_SECRETKEY,
                                secretKey,
                                5,
                                "Initializing",
                                false));
                        // save runs once, after both units have been updated.
                        registry.save();
                    });
        }

        // Invalid keys stop here, before the engine starts and before anything is written to the
        // store.
        if (!validKeys) {
            return Error.of("Error occurred while processing appKey / secretKey.");
        }

        // The engine is started and pending events are flushed before the disabled check. Both
        // therefore run even when initialize ends up returning "Selvedex Disabled".
        new EngineHolder(this.domain).engine.start();

        new FlushTask(this.domain).execute();

        // The shutdown task's execute is passed to the disabled check as a callback. When no
        // preference store is available, the SDK counts as not disabled.
        Boolean disabled = SafeGetter.getOrEmpty(controller::getPreferenceStore)
                .map(registry -> {
                    ShutdownTask break1 = new ShutdownTask(this.domain);
                    return SdkUtils.isSdkDisabled(registry, break1::execute);
                }).orElse(false);

        if (disabled) {
            return Error.of("Selvedex Disabled");
        }

        // Providers are set up only after the disabled check, so a disabled SDK never prepares
        // them.
        if (!initializeComponents()) {
            return Error.of("Error occurred while initializing data providers");
        }

        return Success.of("Result of initializing Selvedex SDK : Success");
    }

    @Override
    public void evaluate(EvaluationInput i) {
    }

    @Override
    public Boolean hasHandler(EvaluationInput i) {
        // Returns null instead of a Boolean value, so callers must not unbox it without checking.
        return null;
    }

    @Override
    public void setConfig(Event event) {
    }

    @Override
    public void sendEvents(String evtType, List<JSONObject> event) {
    }

    /**
     * Prepares every provider first and only then initializes each one, so no provider starts
     * initialization before all have been prepared. Returns false when a ComponentException is
     * thrown while obtaining, preparing or initializing a provider.
     */
    private boolean initializeComponents() {
        try {
            AtomicBoolean result = new AtomicBoolean(true);
            List<DataProvider> beans = new ArrayList<>();
            // The order of this list is the order of preparation and initialization: the request
            // factory first, then the session dispatcher.
            beans.add(controller.getRequestFactory());
            beans.add(controller.getSessionDispatcher());

            for (DataProvider bean : beans) {
                bean.prepare();
            }

            for (DataProvider bean : beans) {
                bean.initialize(new ProviderCallback() {
                    @Override
                    public void onSuccess() {
                        AbxLog.d("프로바이더 초기화에 성공했습니다.-" + bean.getClass().getName(), true);
                    }

                });
            }
            return result.get();

        } catch (ComponentLocator.ComponentException e){
            AbxLog.e("컴포넌트를 만들지 못했습니다.", true);
            return false;
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void onResume(Activity activity) {
        // Lifecycle callbacks are not accepted in this state; the exception propagates to the
        // caller.
        throw new NotAllowedInStateException();
    }

    @Override
    public void onPause() {
        throw new NotAllowedInStateException();
    }

    @Override
    public void onStop(Activity activity) {
        throw new NotAllowedInStateException();
    }

    @Override
    public void handleDeeplink(Intent context) {
        throw new NotAllowedInStateException();
    }

    @Override
    public void handleNotification(DataUnit d) {
        throw new NotAllowedInStateException();
    }

    @Override
    public Result<Empty> deleteUserData(String key) {
        // Returns an Error naming the state and the command rather than throwing, unlike the
        // lifecycle methods.
        return Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "deleteUserData"));
    }

    @Override
    public Result<Empty> restartSDK(String key) {
        return Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "restartSDK"));
    }

    @Override
    public void fetchActionHistoryFromServer(@Nullable String userId, ActionHistoryIdType idType, List<String> actionKeys,
        Completion<Result<List<ActionHistory>>> completion) {
        // The completion receives the Error first and the exception is thrown afterwards, so both
        // the callback and the caller see the rejection.
        completion.handle(Error.of(String
            .format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext",
                "fetchActionHistoryFromServer")));
        throw new NotAllowedInStateException();
    }

    @Override
    public void setUserId(String userId) {
        // The user id is not stored; the call is rejected with an exception.
        throw new NotAllowedInStateException();

    }

    @Override
    public void getActionHistory(int count,
        int page, List<String> keys,
        Completion<Result<List<ActionHistory>>> completion) {
        // As in fetchActionHistoryFromServer, the callback runs before the throw.
        completion.handle(Error.of(String
            .format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "getActionHistory")));
        throw new NotAllowedInStateException();
    }

    @Override
    public void getAllActionHistory(List<String> keys,
        Completion<Result<List<ActionHistory>>> completion) {
        completion.handle(Error.of(String
            .format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "getAllActionHistory")));
        throw new NotAllowedInStateException();
    }

    @Override
    public void deleteActionHistory(@Nullable String userKey, String actionSearchKey, long actionSearchValue,
        Completion<io.selvedex.sdk.domain.model.Result<Empty>> completion) {
        completion.handle(Error.of(String
            .format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "deleteActionHistory")));
        throw new NotAllowedInStateException();
    }

    @Override
    public void deleteAllActionHistory(@Nullable String searchValue, @Nullable ActionHistoryIdType searchKey,
        Completion<Result<Empty>> completion) {
        completion.handle(Error.of(String
            .format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext", "deleteAllActionHistory")));
        throw new NotAllowedInStateException();
    }

    @Override
    public void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion) {
        // The callback receives the Error before the exception propagates, so any work it starts
        // still runs.
        completion.handle(Error.of(String
            .format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "InitializingABXContext",
                "clearSyncedActionHistoryInLocalDB")));
        throw new NotAllowedInStateException();
    }

    @Override
    public void shutdown() {
        // Shutdown is rejected while initializing; the caller receives the exception.
        throw new NotAllowedInStateException();
    }
}
