/*
 * Adapts a network request's outcome to the app's subscription status query callback.
 * RequestSender calls either onFailure or onSuccess, and each logs a line and then hands a
 * GetSubscriptionStatusResult to the callback when one was given.
 */
package io.selvedex.sdk.registry;

import com.igaworks.v2.core.SelveDexRm;
import com.igaworks.v2.core.result.GetSubscriptionStatusResult;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.network.RequestSender;
import io.selvedex.sdk.utils.CommonUtils;

/**
 * Turns the subscription status answer into a GetSubscriptionStatusResult for the app's callback.
 * A failed request gives the status code with -255, the code the SDK uses for an unknown error.
 */
public class SubscriptionStatusCallbackAdapter implements RequestSender.Callback {
    public final RepositoryImpl sdk;
    public final SelveDexRm.GetSubscriptionStatusCallback callback;

    public SubscriptionStatusCallbackAdapter(RepositoryImpl sdk, SelveDexRm.GetSubscriptionStatusCallback callback) {
        this.sdk = sdk;
        this.callback = callback;
    }

    @Override
    public void onFailure(int responseCode, Object args) {
        AbxLog.w("Get Subscription Status API connect failed!!", true);
        // A null callback leaves only the log line, so the request's outcome is dropped.
        if (CommonUtils.notNull(callback)) {
            // No response body exists on this path, so the result carries the status code and the
            // fixed error code instead.
            callback.onCallback(new GetSubscriptionStatusResult(responseCode, -255));
        }
    }

    @Override
    public void onSuccess(String response, int responseCode, Object args) {
        AbxLog.d("Get Subscription Status API connect success!!", true);
        if (CommonUtils.notNull(callback)) {
            // The raw response string is passed on without parsing here.
            callback.onCallback(new GetSubscriptionStatusResult(responseCode, response));
        }
    }
}
