/*
 * Bridges the request sender's callback to the app's attribution callback. onSuccess passes the
 * server's answer as an unparsed string together with the status code. onFailure passes the status
 * code together with UNKNOWN_ERROR's value in place of data.
 */
package io.selvedex.sdk.registry;

import com.igaworks.v2.core.SelveDexRm;
import com.igaworks.v2.core.result.GetAttributionDataResult;
import com.igaworks.v2.core.result.OnDeferredDeeplinkResult;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.network.RequestSender;
import io.selvedex.sdk.utils.CommonUtils;

/**
 * Turns the attribution data answer into a GetAttributionDataResult for the app's callback. A
 * failed request gives the status code with UNKNOWN_ERROR.
 */
public class AttributionDataCallbackAdapter implements RequestSender.Callback {
    public final RepositoryImpl sdk;
    public final SelveDexRm.GetAttributionDataCallback callback;

    public AttributionDataCallbackAdapter(RepositoryImpl sdk, SelveDexRm.GetAttributionDataCallback callback) {
        this.sdk = sdk;
        this.callback = callback;
    }

    @Override
    public void onFailure(int responseCode, Object args) {
        AbxLog.w("Get Attribution Data API connect failed!!", true);
        // A null app callback only skips delivery; the warning above is logged either way.
        if (CommonUtils.notNull(callback)) {
            callback.onCallback(new GetAttributionDataResult(responseCode, OnDeferredDeeplinkResult.Result.UNKNOWN_ERROR.getValue()));
        }
    }

    @Override
    public void onSuccess(String response, int responseCode, Object args) {
        AbxLog.d("Get Attribution Data API connect success!!", true);
        if (CommonUtils.notNull(callback)) {
            // The body is passed as received, so the app gets the server's text without any
            // parsing.
            callback.onCallback(new GetAttributionDataResult(responseCode, response));
        }
    }
}
