package com.igaworks.v2.core.result;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CI profile을 업데이트한 경우의 정보입니다.
 */
public class SetCiProfileResult extends CiPropertyResult {
    /**
     *
     * SetCiProfileResult 의 결과를 생성합니다.
     * 처리 완료된 항목에 대한 status code 와 result code 를 전달받아 정보를 구성합니다.
     * @param statusCode http response code
     * @param resultCode 0 (success)
     */

    public SetCiProfileResult(int statusCode, int resultCode) {
        this.statusCode = statusCode;
        this.result_code = resultCode;
    }

    /**
     * SetCiProfileResult 의 결과를 생성합니다.
     * 수신 성공한 항목에 대한 http status code 와 수신 메시지를 전달받아 정보를 구성합니다.
     * @param statusCode  http status code
     * @param resultMessage 수신 데이터
     */
    public SetCiProfileResult(int statusCode, String resultMessage) {
        this.statusCode = statusCode;

        // An empty message leaves result_code and result_msg unassigned. Only statusCode is set.
        if(CommonUtils.isNullOrEmpty( resultMessage )) {
            return;
        }

        try {
            JSONObject resultJson = new JsonBuilder(resultMessage);
            // optInt gives 0 for a missing or non-numeric result_code. That is the same value the
            // int constructor documents as success.
            result_code = resultJson.optInt("result_code");
            result_msg = resultJson.optString("result_msg");
        } catch (JSONException e) {
            // A body that is not valid JSON is only logged. The result then carries statusCode and
            // nothing else.
            AbxLog.w(e, false);
        }
    }

    @Override
    public String toString() {
        return "SetCiProfileResult{" +
                "statusCode=" + statusCode +
                ", result_code=" + result_code +
                ", result_msg='" + result_msg + '\'' +
                '}';
    }
}
