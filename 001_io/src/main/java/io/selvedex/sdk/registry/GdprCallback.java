/*
 * Records the outcome of a GDPR forget-me request in the DataRegistry passed as args. Both
 * outcomes set LONG_GDPR_FORGETME to 1, so the forget-me state holds locally even when the server
 * was not reached. Only LONG_GDPR_FORGETME_SERVER_SYNC differs: 1 on success and 0 on failure.
 * Each value is persistent at priority 5, so every put marks the registry dirty and saves it.
 */
package io.selvedex.sdk.registry;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.network.RequestSender;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;

public class GdprCallback implements RequestSender.Callback {
    /**
     * The repository argument is not kept; only args is used.
     */
    public GdprCallback(RepositoryImpl sdk) {
    }

    @Override
    public void onFailure(int responseCode, Object args) {
        final DataRegistry dataRegistry = (DataRegistry) args;
        final String errFunc = "GDPR connect failed!! ";
        AbxLog.d(errFunc + "responseCode : " + responseCode, true);
        dataRegistry.put(new TypedParam(
                DataKey.LONG_GDPR_FORGETME,
                1L,
                5,
                GdprCallback.class.getName(),
                true
        ));
        // A 0 here records that the server has not yet acknowledged the forget-me.
        dataRegistry.put(new TypedParam(
                DataKey.LONG_GDPR_FORGETME_SERVER_SYNC,
                0L,
                5,
                GdprCallback.class.getName(),
                true
        ));
    }

    @Override
    public void onSuccess(String response, int responseCode, Object args) {
        final DataRegistry dataRegistry = (DataRegistry) args;
        final String successFunc = "GDPR connect success!!";
        AbxLog.d(successFunc, true);
        dataRegistry.put(new TypedParam(
                DataKey.LONG_GDPR_FORGETME,
                1L,
                5,
                GdprCallback.class.getName(),
                true
        ));
        dataRegistry.put(new TypedParam(
                DataKey.LONG_GDPR_FORGETME_SERVER_SYNC,
                1L,
                5,
                GdprCallback.class.getName(),
                true
        ));
    }
}
