package com.igaworks.v2.core.result;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * subscription status를 성공적으로 업데이트 한 경우의 정보입니다.
 */
public class SetSubscriptionStatusResult extends SubscriptionStatusResult {
    /**
     * SetSubscriptionStatusResult 의 결과를 생성합니다.
     * 처리 완료된 항목에 대한 status code 와 result code 를 전달받아 정보를 구성합니다.
     * @param statusCode http response code
     * @param resultCode 0 (success)
     */
    public SetSubscriptionStatusResult(int statusCode, int resultCode) {
        this.statusCode = statusCode;
        this.result_code = resultCode;
    }

    /**
     * SetSubscriptionStatusResult 의 결과를 생성합니다.
     * 수신 성공한 항목에 대한 http status code 와 수신 메시지를 전달받아 정보를 구성합니다.
     * @param statusCode  http status code
     * @param resultMessage 수신 데이터
     */
    public SetSubscriptionStatusResult(int statusCode, String resultMessage) {
        this.statusCode = statusCode;

        // Only statusCode is set when the message is null or empty. result_code and result_msg are
        // left unassigned.
        if(CommonUtils.isNullOrEmpty( resultMessage )) {
            return;
        }

        try {
            JSONObject resultJson = new JsonBuilder(resultMessage);
            // A missing or non-numeric result_code becomes 0 through optInt, which is
            // indistinguishable from a real success code.
            result_code = resultJson.optInt("result_code");
            result_msg = resultJson.optString("result_msg");
        } catch (JSONException e) {
            // If the body cannot be parsed as JSON, the failure is logged and the result keeps
            // only statusCode.
            AbxLog.w(e, false);
        }
    }

    @Override
    public String toString() {
        return "SetSubscriptionStatusResult{" +
                "statusCode=" + statusCode +
                ", result_code=" + result_code +
                ", result_msg='" + result_msg + '\'' +
                '}';
    }
}
