/*
 * Handles the reply to a restart-SDK request: on either outcome it calls restartSdk with whether
 * the request succeeded and the forceRestart flag, then reports SUCCESS or FAILURE with a fixed
 * message to the listener.
 */
package io.selvedex.sdk.registry;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.Result2;
import io.selvedex.sdk.network.RequestSender;

public class RestartSdkCallback implements RequestSender.Callback {
    public final RepositoryImpl sdk;
    /**
     * Passed unchanged to restartSdk on both success and failure.
     */
    public final boolean forceRestart;
    public final Result2<String> resultListener;

    public RestartSdkCallback(RepositoryImpl sdk, boolean forceRestart, Result2<String> resultListener) {
        this.sdk = sdk;
        this.forceRestart = forceRestart;
        this.resultListener = resultListener;
    }

    @Override
    public void onFailure(int responseCode, Object args) {
        AbxLog.w("Restart SDK API connect failed!!", true);
        sdk.restartSdk(false, forceRestart);
        resultListener.onResult(Result2.ResultCode.FAILURE, "Restart API Request Error");
    }

    @Override
    public void onSuccess(String response, int responseCode, Object args) {
        AbxLog.d("Restart SDK API connect success!!", true);
        sdk.restartSdk(true, forceRestart);
        resultListener.onResult(Result2.ResultCode.SUCCESS, "Restart API Request Success");
    }
}
