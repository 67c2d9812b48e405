/*
 * Adapts a network request's outcome to the app's CI profile callback. RequestSender calls either
 * onFailure or onSuccess, and each logs a line and then hands a SetCiProfileResult to the callback
 * when one was given.
 */
package io.selvedex.sdk.registry;

import com.igaworks.v2.core.SelveDexRm;
import com.igaworks.v2.core.result.SetCiProfileResult;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.network.RequestSender;
import io.selvedex.sdk.utils.CommonUtils;

/**
 * Turns the CI profile update answer into a SetCiProfileResult for the app's callback. A failed
 * request gives the status code with -255, the code the SDK uses for an unknown error.
 */
public class SetCiProfileCallbackAdapter implements RequestSender.Callback {
    public final RepositoryImpl sdk;
    public final SelveDexRm.SetCiProfileCallback callback;

    public SetCiProfileCallbackAdapter(RepositoryImpl sdk, SelveDexRm.SetCiProfileCallback callback) {
        this.sdk = sdk;
        this.callback = callback;
    }

    @Override
    public void onFailure(int responseCode, Object args) {
        AbxLog.w("Set CI Profile API connect failed!!", true);
        // A null callback leaves only the log line, so the request's outcome is dropped.
        if (CommonUtils.notNull(callback)) {
            // No response body exists on this path, so the result carries the status code and the
            // fixed error code instead.
            callback.onCallback(new SetCiProfileResult(responseCode, -255));
        }
    }

    @Override
    public void onSuccess(String response, int responseCode, Object args) {
        AbxLog.d("Set CI Profile API connect success!!", true);
        if (CommonUtils.notNull(callback)) {
            // The raw response string is passed on without parsing here.
            callback.onCallback(new SetCiProfileResult(responseCode, response));
        }
    }
}
