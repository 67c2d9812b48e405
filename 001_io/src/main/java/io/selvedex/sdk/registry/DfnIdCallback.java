/*
 * Handles the DFN-ID request reply, where args must be the DataRegistry to write into. On success
 * it reads data.dfn_id from the JSON body, stores it as a persistent unit at priority 5 and then
 * starts TV attribution with that id. Failures, an empty id and a body that is not JSON are only
 * logged.
 */
package io.selvedex.sdk.registry;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.network.RequestSender;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DfnIdCallback implements RequestSender.Callback {
    public final RepositoryImpl sdk;

    public DfnIdCallback(RepositoryImpl sdk) {
        this.sdk = sdk;
    }

    @Override
    public void onFailure(int responseCode, Object args) {
        final DataRegistry dataRegistry = (DataRegistry) args;
        final String errFunc = "DFN-ID API connect failed!! ";
        AbxLog.d(errFunc + "responseCode : " + responseCode, true);
    }

    @Override
    public void onSuccess(String response, int responseCode, Object args) {
        // args is cast without a check, so anything other than a DataRegistry throws
        // ClassCastException.
        final DataRegistry dataRegistry = (DataRegistry) args;
        final String successFunc = "DFN-ID API connect success!! ";
        AbxLog.d(successFunc + response, true);
        try {
            final JSONObject dataObj = new JSONObject(response).optJSONObject("data");
            // A missing data object gives null, and a missing dfn_id gives an empty string from
            // optString, not null.
            final String dfnId = (dataObj != null) ? dataObj.optString("dfn_id") : null;
            if (CommonUtils.isNullOrEmpty(dfnId)) {
                AbxLog.w("DFN-ID is null or empty", true);
            } else {
                // The id is stored before startTvAttribution runs, and at priority 5 it is
                // replaced by any later put of this key at priority 5 or above.
                dataRegistry.put(new TypedParam(
                        DataKey.STRING_DFN_ID,
                        dfnId,
                        5,
                        DfnIdCallback.class.getName(),
                        true
                ));
                sdk.startTvAttribution(dfnId);
            }
        } catch (JSONException e) {
            // A body that does not parse as a JSON object ends here with nothing stored and no
            // attribution started.
            AbxLog.w(e, true);
        }
    }
}
