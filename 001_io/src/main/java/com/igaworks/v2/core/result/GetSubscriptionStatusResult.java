package com.igaworks.v2.core.result;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.domain.model.SubscriptionStatus;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 사용자의 푸시 수신 동의 정보를 성공적으로 받아온 경우의 정보입니다.
 */
public class GetSubscriptionStatusResult extends SubscriptionStatusResult{

    /**
     * 노티피케이션 정보 수신 여부
     */
    private SubscriptionStatus.Type informativeNotificationFlag;

    /**
     * 사용자의 모든 광고 수신 동의 여부
     * <br>push, kakao, sms channel 에 대한 수신 여부를 모두 포함
     * */
    private SubscriptionStatus.Type marketingNotificationFlag;

    /**
     * 마케팅 채널 PUSH 수신 여부
     **/
    private SubscriptionStatus.Type marketingNotificationFlagForPushChannel;

    /**
     * 마케팅 채널 SMS 수신 여부
     **/
    private SubscriptionStatus.Type marketingNotificationFlagForSmsChannel;

    /**
     * 마케팅 채널 KakaoTalk 수신 여부
     **/
    private SubscriptionStatus.Type marketingNotificationFlagForKakaoChannel;

    /**
     * 사용자의 야간 수신 동의 여부
     * <br>push, kakao, sms channel 에 대한 수신 여부를 모두 포함 </br>
     */
    private SubscriptionStatus.Type marketingNotificationAtNightFlag;

    /**
     * 사용자의 야간 Push 수신 동의 여부
     **/
    private SubscriptionStatus.Type marketingNotificationAtNightFlagForPushChannel;

    /**
     * 사용자의 야간 SMS 수신 동의 여부
     **/
    private SubscriptionStatus.Type marketingNotificationAtNightFlagForSmsChannel;

    /**
     * 사용자의 야간 KakaoTalk 수신 동의 여부
     **/
    private SubscriptionStatus.Type marketingNotificationAtNightFlagForKakaoChannel;

    /**
     * GetSubscriptionStatusResult 의 결과를 생성합니다.
     * 수신 성공한 항목에 대한 status code 와 result code 를 전달받아 정보를 구성합니다.
     * @param status code
     * @param resultCode 0 (success)
     */
    public GetSubscriptionStatusResult(int status, int resultCode) {
        // Every flag starts as UNDEFINED. result_msg is not assigned by this constructor.
        statusCode = status;
        result_code = resultCode;
        informativeNotificationFlag = SubscriptionStatus.Type.UNDEFINED;
        marketingNotificationFlagForPushChannel = SubscriptionStatus.Type.UNDEFINED;
        marketingNotificationFlagForSmsChannel = SubscriptionStatus.Type.UNDEFINED;
        marketingNotificationFlagForKakaoChannel = SubscriptionStatus.Type.UNDEFINED;
        marketingNotificationFlag = SubscriptionStatus.Type.UNDEFINED;
        marketingNotificationAtNightFlag = SubscriptionStatus.Type.UNDEFINED;
        marketingNotificationAtNightFlagForPushChannel = SubscriptionStatus.Type.UNDEFINED;
        marketingNotificationAtNightFlagForSmsChannel = SubscriptionStatus.Type.UNDEFINED;
        marketingNotificationAtNightFlagForKakaoChannel = SubscriptionStatus.Type.UNDEFINED;
    }

    /**
     * GetSubscriptionStatusResult 의 결과를 생성합니다.
     * 수신 성공한 항목에 대한 status code 와 수신 메시지를 전달받아 정보를 구성합니다.
     * @param status code
     * @param resultMessage 수신 데이터
     */
    public GetSubscriptionStatusResult(int status, String resultMessage) {
        // Unlike the int constructor, this one leaves every flag null, not UNDEFINED, when it
        // returns early on an empty message.
        statusCode = status;
        if(CommonUtils.isNullOrEmpty( resultMessage )) {
            return;
        }

        // Parsing stops at the first JSONException. Flags assigned before it keep their values,
        // and the rest stay null.
        try {
            JSONObject resultJson = new JsonBuilder(resultMessage);
            // optInt yields 0 and optString yields "" when a key is missing, so an absent
            // result_code reads as 0. Both are read before result_data is unwrapped, so they
            // survive when result_data or properties is missing and getJSONObject throws.
            result_code = resultJson.optInt("result_code");
            result_msg = resultJson.optString("result_msg");
            // unwrap into 'properties' entry
            JSONObject propertiesJsonObject = resultJson
                    .getJSONObject("result_data")
                    .getJSONObject("properties");

            // A missing flag key reaches getSubscriptionTypeByValue as "", not as null.
            informativeNotificationFlag = getSubscriptionTypeByValue(
                    propertiesJsonObject.optString("abx:info_flag"));
            marketingNotificationFlag = getSubscriptionTypeByValue(
                    propertiesJsonObject.optString("abx:mkt_flag"));
            marketingNotificationFlagForPushChannel = getSubscriptionTypeByValue(
                    propertiesJsonObject.optString("abx:mkt_push_flag"));
            marketingNotificationFlagForSmsChannel = getSubscriptionTypeByValue(
                    propertiesJsonObject.optString("abx:mkt_sms_flag"));
            marketingNotificationFlagForKakaoChannel = getSubscriptionTypeByValue(
                    propertiesJsonObject.optString("abx:mkt_kakao_flag"));
            marketingNotificationFlag = getSubscriptionTypeByValue(
                    propertiesJsonObject.optString("abx:mkt_flag"));

            marketingNotificationAtNightFlag = getSubscriptionTypeByValue(
                    propertiesJsonObject.optString("abx:night_flag"));
            marketingNotificationAtNightFlagForPushChannel = getSubscriptionTypeByValue(
                    propertiesJsonObject.optString("abx:night_push_flag"));
            marketingNotificationAtNightFlagForSmsChannel = getSubscriptionTypeByValue(
                    propertiesJsonObject.optString("abx:night_sms_flag"));
            marketingNotificationAtNightFlagForKakaoChannel = getSubscriptionTypeByValue(
                    propertiesJsonObject.optString("abx:night_kakao_flag"));
        } catch (JSONException e) {
            AbxLog.w(e, false);
        }
    }

    /**
     * 사용자의 노티피케이션 수신 여부 Flag값을 조회해 옵니다.
     * @return informative notification flag
     */
    public SubscriptionStatus.Type getInformativeNotificationFlag() {
        return informativeNotificationFlag;
    }

    /**
     * 사용자의 모든 광고 수신 동의 여부
     * <br>push, kakao, sms channel 에 대한 수신 여부를 모두 포함
     * 사용자의 광고 수신 여부 Flag값을 조회해 옵니다.
     * @return marketing notification Flag
     */
    public SubscriptionStatus.Type getMarketingNotificationFlag() {
        return marketingNotificationFlag;
    }

    /**
     * 사용자의 PUSH 광고 수신 동의 여부
     * 사용자의 Push 광고 수신 여부 Flag값을 조회해 옵니다.
     * @return marketing notification Flag for push channel
     */
    public SubscriptionStatus.Type getMarketingNotificationFlagForPushChannel() {
        return marketingNotificationFlagForPushChannel;
    }

    /**
     * 사용자의 SMS 광고 수신 동의 여부
     * 사용자의 SMS 광고 수신 여부 Flag값을 조회해 옵니다.
     * @return  marketing notification Flag for sms channel
     */
    public SubscriptionStatus.Type getMarketingNotificationFlagForSmsChannel() {
        return marketingNotificationFlagForSmsChannel;
    }


    /**
     * 사용자의 KakaoTalk 광고 수신 동의 여부
     * 사용자의 KakaoTalk 광고 수신 여부 Flag값을 조회해 옵니다.
     * @return  marketing notification Flag for kakaoTalk channel
     */
    public SubscriptionStatus.Type getMarketingNotificationFlagForKakaoChannel() {
        return marketingNotificationFlagForKakaoChannel;
    }


    /**
     * 사용자의 야간 수신 동의 여부
     * <br>push, kakao, sms channel 에 대한 수신 여부를 모두 포함 </br>
     * 사용자의 야간 수신 동의 Flag값을 조회해 옵니다.
     * @return  marketing notification Flag at night time
     */
    public SubscriptionStatus.Type getMarketingNotificationAtNightFlag() {
        return marketingNotificationAtNightFlag;
    }

    /**
     * 사용자의 야간 Push 수신 동의 여부
     * 사용자의 야간 Push 수신 동의 Flag값을 조회해 옵니다.
     * @return  marketing notification Flag at night time for push channel
     */
    public SubscriptionStatus.Type getMarketingNotificationAtNightFlagForPushChannel() {
        return marketingNotificationAtNightFlagForPushChannel;
    }

    /**
     * 사용자의 야간 SMS 수신 동의 여부
     * 사용자의 야간 SMS 수신 동의 Flag값을 조회해 옵니다.
     * @return  marketing notification Flag at night time for sms channel
     */
    public SubscriptionStatus.Type getMarketingNotificationAtNightFlagForSmsChannel() {
        return marketingNotificationAtNightFlagForSmsChannel;
    }

    /**
     * 사용자의 야간 KakaoTalk 수신 동의 여부
     * 사용자의 야간 KakaoTalk 수신 동의 Flag값을 조회해 옵니다.
     * @return  marketing notification Flag at night time for kakaoTalk channel
     */
    public SubscriptionStatus.Type getMarketingNotificationAtNightFlagForKakaoChannel() {
        return marketingNotificationAtNightFlagForKakaoChannel;
    }

    @Override
    public String toString() {
        return "GetSubscriptionStatusResult{" +
                "statusCode=" + statusCode +
                ", informativeNotificationFlag=" + informativeNotificationFlag +
                ", marketingNotificationFlag=" + marketingNotificationFlag +
                ", marketingNotificationFlagForPushChannel=" + marketingNotificationFlagForPushChannel +
                ", marketingNotificationFlagForSmsChannel=" + marketingNotificationFlagForSmsChannel +
                ", marketingNotificationFlagForKakaoChannel=" + marketingNotificationFlagForKakaoChannel +
                ", marketingNotificationAtNightFlag=" + marketingNotificationAtNightFlag +
                ", marketingNotificationAtNightFlagForPushChannel=" + marketingNotificationAtNightFlagForPushChannel +
                ", marketingNotificationAtNightFlagForSmsChannel=" + marketingNotificationAtNightFlagForSmsChannel +
                ", marketingNotificationAtNightFlagForKakaoChannel=" + marketingNotificationAtNightFlagForKakaoChannel +
                ", result_code=" + result_code +
                ", result_msg='" + result_msg + '\'' +
                '}';
    }
}
