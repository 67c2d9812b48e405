/*
 * Completion handler for the INITIALIZE command: failure disables the SDK with the failure message
 * as reason, while success marks initialization done in shared app state and switches the
 * controller to a LifecycleObserver built from its session manager and repository.
 */
package io.selvedex.sdk.configuration;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.Callback;
import io.selvedex.sdk.config.AppStateAccessor;

final class InitCallback implements Callback<String> {
    final SdkController.CommandTask commandTask;

    InitCallback(SdkController.CommandTask commandTask) {
        this.commandTask = commandTask;
    }

    @Override
    public final void onFailed(String msg) {
        commandTask.controller().disableSDK(msg);
        AbxLog.w(msg, true);
    }

    @Override
    public final void onSucceeded(String msg) {
        AppStateAccessor.StateHolder.getState().initCompleted.getAndSet(true);
        commandTask.controller().changeContext(new LifecycleObserver(commandTask.controller().sessionManager, commandTask.controller().database));
        AbxLog.d(msg, true);
    }
}
