package io.selvedex.sdk.controller;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.Result2;
import io.selvedex.sdk.helper.MiscUtils;
import io.selvedex.sdk.task.GdprRequestTask;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.event.ServiceContainer;

/**
 * Wraps the caller's init callback. The resultCode passed in is only logged. What the caller
 * receives depends only on whether the SDK is disabled.
 */
public class InitResultCallback implements Result2<String> {

    public final Result2<String> callback;
    public final PreInitController owner;

    public InitResultCallback(PreInitController owner, Result2<String> callback) {

        this.owner = owner;
        this.callback = callback;
    }

    public void onResult(Result2.ResultCode resultCode, String message) {
        AbxLog.d(resultCode.toString()+": "+message, true);

        ServiceContainer comp = (ServiceContainer)owner.components;
        DataRegistry registry = comp.keyValueStore;

        boolean isDisabled;
        // While a user restore is pending, an empty action is passed, so no GdprRequestTask is
        // created or used.
        if (((SdkController)comp.listener).isUserRestoreNeeded()) {
            isDisabled = MiscUtils.isSdkDisabled(registry, () -> {});
        } else {
            GdprRequestTask disableTask = new GdprRequestTask(owner.config);
            isDisabled = MiscUtils.isSdkDisabled(registry, () -> disableTask.sendGdprRequest());
        }


        // Even an incoming FAILURE ends in SUCCESS here unless the SDK is disabled.
        if (isDisabled) {
            //disable된 결과를 리턴
            callback.onResult(Result2.ResultCode.FAILURE, "Selvedex Disabled");
        } else {

            callback.onResult(Result2.ResultCode.SUCCESS, "초기화 완료");
        }

    }
}
