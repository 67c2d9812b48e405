/*
 * Handles the reply to a delete-user-data request: on either outcome it first calls resetSdk with
 * whether the request succeeded, then reports SUCCESS or FAILURE with a fixed message to the
 * caller's listener.
 */
package io.selvedex.sdk.registry;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.Result2;
import io.selvedex.sdk.network.RequestSender;

public class DeleteUserDataCallback implements RequestSender.Callback {
    public final RepositoryImpl sdk;
    public final Result2<String> resultListener;

    public DeleteUserDataCallback(RepositoryImpl sdk, Result2<String> resultListener) {
        this.sdk = sdk;
        this.resultListener = resultListener;
    }

    /**
     * responseCode and args are ignored, and the SDK is reset even on failure, with only the flag
     * differing.
     */
    @Override
    public void onFailure(int responseCode, Object args) {
        AbxLog.w("Delete User Data API connect failed!!", true);
        sdk.resetSdk(false);
        resultListener.onResult(Result2.ResultCode.FAILURE, "Delete API Request Error");
    }

    @Override
    public void onSuccess(String response, int responseCode, Object args) {
        AbxLog.d("Delete User Data API connect success!!", true);
        sdk.resetSdk(true);
        resultListener.onResult(Result2.ResultCode.SUCCESS, "Delete API Request Success");
    }
}
