/*
 * Completion handler for RESTART_SDK. Both outcomes run the same steps. They clear the
 * controller's restarting flag so a later restart is accepted. If the controller is still on
 * DisabledContext, they install DefaultSdkInitializer, queue a fresh INITIALIZE using the app key
 * and secret key read from settings, clear the stopped flag and queue an onResume with no
 * activity. Only the final runnable differs, onFailure versus onSuccess.
 */
package io.selvedex.sdk.configuration;

import android.content.Context;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.Callback;
import io.selvedex.sdk.component.ComponentRegistry;
import io.selvedex.sdk.config.AppStateAccessor;
import io.selvedex.sdk.core.preference.DataKey;

import java.util.Arrays;

final class RestartCallback implements Callback<Void> {
    final SdkController.CommandTask commandTask;
    final Runnable onSuccess;
    final Runnable onFailure;

    RestartCallback(SdkController.CommandTask commandTask, Runnable onSuccess, Runnable onFailure) {
        this.commandTask = commandTask;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override
    public final void onFailed(Void nil) {
        // Cleared first, so even the early return below leaves the controller able to accept
        // another RESTART_SDK.
        commandTask.controller().restarting = false;
        // With no context, session manager or settings yet, the restart steps are skipped but the
        // caller's runnable still runs.
        if (commandTask.controller().abxContext == null || commandTask.controller().sessionManager == null || commandTask.controller().settings == null) {
            AbxLog.d("controller.onRestartCompleted is called before controller.startcontroller", true);

            if (onFailure != null) {
                onFailure.run();
            }

            return;
        }

        // Disabled 상태라면 새 인스턴스로 교체하고 초기화를 다시 한다.
        if (commandTask.controller().abxContext instanceof DisabledContext) {
            // changeContext refuses a context of the same class, so this swap succeeds because
            // DisabledContext and DefaultSdkInitializer differ; the new context then receives the
            // INITIALIZE below.
            commandTask.controller().changeContext(new DefaultSdkInitializer(commandTask.controller().sessionManager, commandTask.controller().database));

            // 초기화 재시작
            Context context = null;
            // RESTART를 위하여 context를 알아야 함.
            try {
                // A lookup failure only logs, leaving context null for the INITIALIZE below.
                context = commandTask.controller().sessionManager.getContext();
            } catch (ComponentRegistry.ComponentException e) {
                AbxLog.d(Arrays.toString(e.getStackTrace()), true);
            }
            // Goes through submit, so INITIALIZE is queued on the executor rather than run here,
            // and its GDPR check can disable the SDK again; keys missing from settings are passed
            // as null.
            commandTask.controller().initialize(context, commandTask.controller().settings.getString(DataKey.STRING_APPKEY, null), commandTask.controller().settings.getString(DataKey.STRING_SECRETKEY, null));
            AppStateAccessor.StateHolder.getState().sdkStopped.getAndSet(false);

            // onResume 복원
            commandTask.controller().onResume(null);
        }

        // Runs whether or not a restart sequence was needed, after the follow-up commands have
        // been queued.
        if (onFailure != null) {
            onFailure.run();
        }
    }

    @Override
    public final void onSucceeded(Void nil) {
        commandTask.controller().restarting = false;
        if (commandTask.controller().abxContext == null || commandTask.controller().sessionManager == null || commandTask.controller().settings == null) {
            AbxLog.d("controller.onRestartCompleted is called before controller.startcontroller", true);

            if (onSuccess != null) {
                onSuccess.run();
            }

            return;
        }

        // Disabled 상태라면 새 인스턴스로 교체하고 초기화를 다시 한다.
        if (commandTask.controller().abxContext instanceof DisabledContext) {
            // Same sequence as in onFailed.
            commandTask.controller().changeContext(new DefaultSdkInitializer(commandTask.controller().sessionManager, commandTask.controller().database));

            // 초기화 재시작
            Context context = null;
            try {
                context = commandTask.controller().sessionManager.getContext();
            } catch (ComponentRegistry.ComponentException e) {
                AbxLog.d(Arrays.toString(e.getStackTrace()), true);
            }
            commandTask.controller().initialize(context, commandTask.controller().settings.getString(DataKey.STRING_APPKEY, null), commandTask.controller().settings.getString(DataKey.STRING_SECRETKEY, null));
            AppStateAccessor.StateHolder.getState().sdkStopped.getAndSet(false);

            // onResume 복원
            commandTask.controller().onResume(null);
        }

        if (onSuccess != null) {
            onSuccess.run();
        }
    }
}
