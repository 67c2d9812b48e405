/*
 * Drives the first setup of the SDK. initialize stores the context, checks both keys, saves them
 * to the data registry, runs profile and session setup and starts the device and user info
 * collectors. It then hands control to a new SdkController set on the StartController. A failure
 * at most of these steps goes through reportError, which swaps in a DisabledSdkFacade, so the
 * controller's current facade reflects the outcome. Apart from initialize, the event methods do
 * nothing and the lifecycle and data methods throw NullSdkCommand, so those calls must not reach
 * this facade.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.state.collector.BaseInfoCollector;
import io.selvedex.sdk.state.collector.CollectorCallback;
import io.selvedex.sdk.data.unit.DataKey;
import io.selvedex.sdk.data.unit.DataUnit;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentRegistry;
import io.selvedex.sdk.domain.SdkCore;
import io.selvedex.sdk.domain.usecase.ProfileInitializer;
import io.selvedex.sdk.domain.usecase.SessionStarter;
import io.selvedex.sdk.domain.event.AbxEvent;
import io.selvedex.sdk.domain.event.UserEvent;
import io.selvedex.sdk.domain.exception.NullSdkCommand;
import io.selvedex.sdk.network.ApiConnectionManager.ResponseListener;
import io.selvedex.sdk.repository.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final public class EnabledSdkFacade implements SdkFacade {
    /**
     * Stays null until both keys pass; it is then filled from the component registry in initialize
     * and handed to the StartController.
     */
    private DataRegistry tracker;
    private ComponentRegistry contextHolder;
    private StartController startController;
    private SdkCore sdkCore;

    /**
     * The registry is read from the controller here, so a controller without one leaves
     * contextHolder null and initialize stops at its first check.
     */
    public EnabledSdkFacade(StartController startController, SdkCore sdkCore) {
        this.startController = startController;
        this.contextHolder = startController.getComponentRegistry();
        this.sdkCore = sdkCore;
    }


    @Override
    public void initialize(final Context context, final String appKey, final String secretKey) {
        AbxLog.d("Trying to initialize Selvedex Remastered SDK", true);
        AbxLog.d("SDK Version :: 2.0.1.1", true);
        // Without a registry there is nowhere to store the context or keys, so the facade disables
        // itself before touching anything.
        if (null == contextHolder) {
            reportError(new Exception("InitializngABXContext.initialize is called before startcontroller"));
            return;
        }
        contextHolder.setContext(context);
        // Both keys must be non-empty and exactly 22 characters long. An app key of 21 or 23
        // characters fails here before the secret key is even examined, and the reported reason is
        // an invalid app key.
        if (!CommonUtils.isNullOrEmpty(appKey) && (appKey.length() == 22)) {
            if (!CommonUtils.isNullOrEmpty(secretKey) && (secretKey.length() == 22)) {
                AbxLog.d("Both AppKey and SecretKey are valid", true);
                tracker = null;
                try {
                    // getDataRegistry can throw ComponentException; in that case no key is stored
                    // and the facade is disabled.
                    tracker = contextHolder.getDataRegistry();
                } catch (ComponentRegistry.ComponentException e) {
                    AbxLog.e(e.toString(), true);
                    reportError(e);
                    return;
                }
                // Both keys are queued with the same fields, and the single commit follows both
                // puts.
                tracker.put(new DataUnit(DataKey.STRING_APPKEY,
                        appKey, 5, "Initializing", false));
                tracker.put(new DataUnit(DataKey.STRING_SECRETKEY,
                        secretKey, 5, "Initializing", false));
                tracker.commit();

            } else {
                AbxLog.e("SecretKey가 길이 22의 문자열이 아닙니다.", true);
                reportError(new Exception("Invalid SecretKey"));
                return;
            }
        } else {
            AbxLog.e("AppKey가 길이 22의 문자열이 아닙니다.", true);
            reportError(new Exception("Invalid AppKey"));
            return;
        }
        // Reached only when both keys passed and were committed. Profile setup runs before the
        // session start, and both run before the stopped check below.
        new ProfileInitializer(sdkCore).target.execute();
        new SessionStarter(sdkCore).start();
        startController.setDataRegistry(tracker);
        // When the shared SdkController2 reports a stopped state, the facade disables itself after
        // profile and session setup have already run. In that case no collector is started and no
        // SdkController replaces it.
        if (SdkController2.Holder.getInstance().isStopped()) {
            reportError(new Exception("GDPR FORGET ME 상태입니다."));
            return;
        }

        this.startModules();

        try {
            // Building SdkController can throw ComponentException; on success it becomes the
            // controller's facade, replacing this one for later calls.
            SdkController sdkController = new SdkController(contextHolder, sdkCore);
            startController.setFacade(sdkController);
            AbxLog.d("Result of initializing Selvedex SDK : Success", true);

        } catch (ComponentRegistry.ComponentException e) {
            AbxLog.e("컴포넌트를 만들지 못했습니다.", true);
            reportError(e);
        }
    }


    /**
     * Silently ignored here, unlike the lifecycle methods below, which throw.
     */
    @Override
    public void trackEvent(final UserEvent userEvent) {
    }

    @Override
    public Boolean isAllowed(final UserEvent userEvent) {
        // Returns null, the same as the disabled facade.
        return null;
    }

    @Override
    public void applyConfig(final AbxEvent abxEvent) {
    }

    /**
     * Report Error
     */
    private void reportError(final Exception e) {
        // The exception's toString, for example "java.lang.Exception: Invalid AppKey", becomes the
        // reason that DisabledSdkFacade logs.
        startController.setFacade(new DisabledSdkFacade(e.toString(), sdkCore));

    }


    /**
     * Gathers the device and user collectors and initializes each one in list order. It then
     * attaches a callback that logs the collector's class name on success; the callbacks are set
     * only after every initialize call has returned.
     */
    private void startModules() {
        List<BaseInfoCollector> prof = null;
        try {
            prof = new ArrayList<>();
            prof.add(contextHolder.getDeviceInfoCollector());
            prof.add(contextHolder.getUserInfoCollector());

            for (final BaseInfoCollector p : prof) {
                p.initialize();
            }
            final Iterator<BaseInfoCollector> iterator = prof.iterator();
            while (iterator.hasNext()) {
                final BaseInfoCollector target = iterator.next();
                target.setCallback(new CollectorCallback() {
                    @Override
                    public void onSuccess() {
                        AbxLog.d("프로바이더 초기화에 성공했습니다.-" + target.getClass().getName(), true);
                    }
                });
            }

        } catch (ComponentRegistry.ComponentException e) {
            // If either getter throws, the loops are never reached, so no collector is
            // initialized, and the facade is disabled.
            AbxLog.e("컴포넌트를 만들지 못했습니다.", true);
            reportError(e);
        }

    }

    @Override
    public void start() {

    }

    @Override
    public void onActivityResumed(final Activity activity) {
        // Lifecycle and data calls throw NullSdkCommand here instead of being ignored, so any such
        // call made while this facade is installed reaches the caller as an exception.
        throw new NullSdkCommand();
    }

    @Override
    public void pause() {
        throw new NullSdkCommand();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        throw new NullSdkCommand();
    }

    @Override
    public void handleDeepLink(Intent intent) {
        throw new NullSdkCommand();
    }

    @Override
    public void logSdkEvent(final DataUnit dataUnit) {
        throw new NullSdkCommand();
    }

    @Override
    public void shutdown() {
        throw new NullSdkCommand();
    }

    @Override
    public void deleteUserData(final String appkey, final ResponseListener responseListener) {
        throw new NullSdkCommand();
    }

    @Override
    public void restart(final String appkey, final ResponseListener responseListener) {
        throw new NullSdkCommand();
    }
}
