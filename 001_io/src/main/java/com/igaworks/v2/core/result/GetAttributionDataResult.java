/*
 * Holds the answer to an attribution data request: the HTTP status, a result code read as a
 * deferred deeplink Result, and the whole parsed answer. One constructor is for a request that
 * gave no body. The other parses the body, falling back to UNKNOWN_ERROR, and isSuccess then needs
 * both a 2xx status and a known result.
 */
package com.igaworks.v2.core.result;

import com.igaworks.v2.core.result.OnDeferredDeeplinkResult.Result;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The attribution data of this user as the server answered it. The server's "result" code is
 * read the same way as the deferred deeplink answer's, with its Result values; the whole answer is kept as the data.
 */
public class GetAttributionDataResult extends ApiResult {
    private int resultCode;
    private JSONObject attributionData;

    /**
     * A result without data, for an answer that never came (failure, disabled SDK).
     * @param statusCode http status code, -1 when no request was made
     * @param resultCode one of the Result values
     */
    public GetAttributionDataResult(int statusCode, int resultCode) {
        this.statusCode = statusCode;
        this.resultCode = resultCode;
    }

    /**
     * Reads "result" from the answer; an empty or unparsable answer gives UNKNOWN_ERROR.
     * @param statusCode http status code
     * @param resultMessage the server's answer
     */
    public GetAttributionDataResult(int statusCode, String resultMessage) {
        this.statusCode = statusCode;
        // The fallback is set first, so the early return and a parse failure both leave
        // UNKNOWN_ERROR behind.
        this.resultCode = Result.UNKNOWN_ERROR.getValue();

        if (CommonUtils.isNullOrEmpty(resultMessage)) {
            return;
        }

        try {
            // An unparsable string throws here, before any field changes, so attributionData stays
            // null.
            JSONObject resultJson = new JsonBuilder(resultMessage);
            // A parsed answer without "result" also gives UNKNOWN_ERROR. The whole object,
            // including "result", is kept as the data.
            resultCode = resultJson.optInt("result", Result.UNKNOWN_ERROR.getValue());
            attributionData = resultJson;
        } catch (JSONException e) {
            AbxLog.w(e, false);
        }
    }

    /**
     * Succeeded when the HTTP status is 2xx and the answer carried a known result.
     */
    @Override
    public boolean isSuccess() {
        // For example, status 200 with an answer that lacks "result" gives UNKNOWN_ERROR, so the
        // result is false, while the data is still available.
        return statusCode >= 200 && statusCode < 300 && getResult() != Result.UNKNOWN_ERROR;
    }

    public Result getResult() {
        return Result.getResultByValue(resultCode);
    }

    public JSONObject getAttributionData() {
        return attributionData;
    }

    @Override
    public String toString() {
        return "GetAttributionDataResult{" +
                "statusCode=" + statusCode +
                ", result=" + getResult() +
                ", attributionData=" + attributionData +
                '}';
    }
}
