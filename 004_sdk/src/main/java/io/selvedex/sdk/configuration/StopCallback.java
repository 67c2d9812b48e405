/*
 * Completion handler for DELETE_USER_DATA_AND_STOP_SDK: on either outcome it clears the
 * controller's deleting flag so a later delete can run, disables the SDK with reason SDK STOPPED,
 * and then runs the caller's matching runnable if one was given.
 */
package io.selvedex.sdk.configuration;

import io.selvedex.sdk.component.Callback;

final class StopCallback implements Callback<Void> {
    final SdkController.CommandTask commandTask;
    final Runnable onSuccess;
    final Runnable onFailure;

    StopCallback(SdkController.CommandTask commandTask, Runnable onSuccess, Runnable onFailure) {
        this.commandTask = commandTask;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override
    public final void onFailed(Void nil) {
        commandTask.controller().deleting = false;
        commandTask.controller().disableSDK("SDK STOPPED");

        if (onFailure != null) {
            onFailure.run();
        }
    }

    @Override
    public final void onSucceeded(Void nil) {
        commandTask.controller().deleting = false;
        commandTask.controller().disableSDK("SDK STOPPED");

        if (onSuccess != null) {
            onSuccess.run();
        }
    }
}
