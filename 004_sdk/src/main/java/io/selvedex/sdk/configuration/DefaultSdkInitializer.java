/*
 * Runs the SDK start-up sequence: initialize checks and stores the app and secret keys, starts the
 * data provider and in-app message managers with the shared SdkController, loads the stored GDPR
 * flags into AppRuntime, then prepares the tracker, sender and policy collectors and reports the
 * outcome through the callback. The registry is initialized in the constructor, so its storage and
 * collectors can be reached before initialize runs. The lifecycle, deep link, storage and user
 * deletion methods of ABXContext throw NotSupportedException here.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.Callback;
import io.selvedex.sdk.component.ComponentRegistry;
import io.selvedex.sdk.component.ComponentRunner;
import io.selvedex.sdk.config.AppRuntime;
import io.selvedex.sdk.collector.AbstractCollector;
import io.selvedex.sdk.collector.ComponentListener;
import io.selvedex.sdk.config.data.DataKey;
import io.selvedex.sdk.config.data.PreferenceEntry;
import io.selvedex.sdk.domain.SdkController;
import io.selvedex.sdk.domain.event.Event;
import io.selvedex.sdk.domain.event.EventBuilder;
import io.selvedex.sdk.domain.exception.NotSupportedException;
import io.selvedex.sdk.domain.service.AppMessageManager;
import io.selvedex.sdk.domain.service.DataProviderInitializer;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ABX SDK 초기화 처리에 대한 실질적인 구현을 진행하는 객체
 */
public final class DefaultSdkInitializer implements ABXContext {
    private ComponentRegistry componentManager;
    private SdkController sdkController;

    /**
     * The registry's initialize runs once per instance, before any getStorage or collector lookup
     * made by initialize.
     */
    public DefaultSdkInitializer(ComponentRegistry componentManager, SdkController sdkController) {
        this.componentManager = componentManager;
        this.sdkController = sdkController;
        this.componentManager.initialize();
    }

    @Override
    public final void initialize(Context context, String appKey, String secretKey, Callback<String> callback) {
        AbxLog.d("Trying to initialize Selvedex Remastered SDK", true);
        AbxLog.d("SDK Version :: 2.1.1.3", true);

        if (componentManager == null) {
            callback.onFail("InitializngABXContext.initialize is called before startcontroller");
            return;
        }
        // Context 저장
        componentManager.setContext(context);
        // App/SecretKey 처리
        boolean areKeysValid;
        // AppKey 확인
        if (!CommonUtils.isNullOrEmpty(appKey) && appKey.length() == 22) {
            // SecretKey 확인
            if (!CommonUtils.isNullOrEmpty(secretKey) && secretKey.length() == 22) {
                AbxLog.d("Both AppKey and SecretKey are valid", true);
                // Both entries are put and then saved in a single storage pass, so save runs only
                // once both keys are in place.
                ComponentRunner.of(componentManager::getStorage).run(registry -> {
                    registry.put(new PreferenceEntry(DataKey.STRING_APPKEY, appKey, 5, "Initializing", false));
                    registry.put(new PreferenceEntry(DataKey.STRING_SECRETKEY, secretKey, 5, "Initializing", false));
                    registry.save();
                });
                areKeysValid = true;
            } else {
                AbxLog.e("SecretKey가 길이 22의 문자열이 아닙니다.", true);
                areKeysValid = false;
            }
        } else {
            // Reached when appKey is null, empty or not exactly 22 characters long, for example
            // 21; the secretKey is then never checked.
            AbxLog.e("AppKey가 길이 22의 문자열이 아닙니다.", true);
            areKeysValid = false;
        }
        // On this path nothing has been written to storage and no provider has started.
        if (!areKeysValid) {
            callback.onFail("Error occurred while processing appKey / secretKey.");
            return;
        }

        // Providers and in-app messaging start only after the keys are stored, and both use the
        // controller given to the constructor.
        DataProviderInitializer providerInitializer = new DataProviderInitializer(sdkController);
        providerInitializer.provider.initialize();

        AppMessageManager appMessageManager = new AppMessageManager(sdkController);
        appMessageManager.initialize();

        // GDPR 데이터 확인
        ComponentRunner.of(componentManager::getStorage).run(store -> {
            AppRuntime runtime;
            runtime = AppRuntime.AppStateAccessor.getInstance();
            boolean result = false;

            // Only a stored value of exactly 1 means true; a missing entry reads as the default 0,
            // and any other number also gives false.
            result = store.getLong(DataKey.LONG_GDPR_FORGETME, 0L) == 1L;
            runtime.gdprForgetMe.getAndSet(result);

            result = store.getLong(DataKey.LONG_GDPR_FORGETME_SERVER_SYNC, 0L) == 1L;
            runtime.gdprForgetMeServerSync.getAndSet(result);

            AbxLog.d("SDK GDPR Status :: is_gdpr_forget_me = " + runtime.gdprForgetMe.get() +
                        ", is_gdpr_forget_me_sync = " + runtime.gdprForgetMeServerSync.get(), true);
        });

        // initializeComponents returns false only when it catches a
        // ComponentRegistry.ComponentException, so an exception of any other type propagates out
        // of initialize instead of reaching the callback.
        if (!initializeComponents()) {
            callback.onFail("Error occurred while initializing data providers");
        } else {
            callback.onSuccess("Result of initializing Selvedex SDK : Success");
        }
    }

    @Override
    public final void logEvent(Event event) {

    }

    @Override
    public final void saveUserProperty(EventBuilder eventBuilder) {

    }

    @Override
    public final Boolean saveUserPropertyWithoutEvent(EventBuilder eventBuilder) {
        return null;
    }

    /**
     * Calls collect on every collector first and only then collectAndNotify on each, in the same
     * order of tracker, sender and policy. Returns true when the try block finishes and false when
     * a ComponentException is caught.
     */
    private boolean initializeComponents() {
        try {
            final AtomicBoolean success = new AtomicBoolean(true);

            List<AbstractCollector> collectors = new ArrayList<>();

            collectors.add(componentManager.getTracker());
            collectors.add(componentManager.getSender());
            collectors.add(componentManager.getPolicy());

            for (AbstractCollector c : collectors) {
                c.collect();
            }

            for (final AbstractCollector c : collectors) {
                // The listener only logs the collector's class name; it has no effect on the
                // returned result.
                c.collectAndNotify(new ComponentListener() {
                    @Override
                    public void onInitialized() {
                        AbxLog.d("프로바이더 초기화에 성공했습니다.-" + c.getClass().getName(), true);
                    }
                });
            }

            return success.get();
        } catch (ComponentRegistry.ComponentException e) {
            AbxLog.e("컴포넌트를 만들지 못했습니다.", true);
            return false;
        }
    }

    @Override
    public final void afterCommand() {

    }

    @Override
    public final void onResume(Activity activity) {
        throw new NotSupportedException();
    }

    @Override
    public final void onPause() {
        throw new NotSupportedException();
    }

    @Override
    public final void onDeepLink(Activity activity) {
        throw new NotSupportedException();
    }

    @Override
    public final void onDeepLinkWithIntent(Intent intent) {
        throw new NotSupportedException();
    }

    @Override
    public final void putDataRegistry(PreferenceEntry pe) {
        throw new NotSupportedException();
    }

    @Override
    public final void deleteUserDataAndStopSdk(String userId, Callback<Void> callback) {
        throw new NotSupportedException();
    }

    @Override
    public final void restartSdk(String userId, Callback<Void> callback) {
        throw new NotSupportedException();
    }
}
