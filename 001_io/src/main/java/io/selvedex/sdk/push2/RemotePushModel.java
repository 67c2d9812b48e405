package io.selvedex.sdk.push2;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.push3.PushUtils;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field starts at an empty, false or zero value, so any parse step that stops early leaves
 * the later fields at those defaults.
 */
public class RemotePushModel {

    /**
     * push message title
     */
    public String title = "";

    /**
     * push message body
     */
    public String body = "";

    /**
     * bigText style title
     */
    public String bigTextTitle = "";

    /**
     * bigText style body
     */
    public String bigTextBody = "";

    /**
     * push summary
     */
    public String summaryText = "";

    /**
     * push image url
     */
    public String imageUrl = "";

    /**
     * push largeIcon url
     */
    public String largeIconUrl = "";

    /**
     * generate push message foreground
     */
    public boolean genWhileRun = false;

    /**
     * vibrate mode on incoming message
     */
    public boolean genVibe = false;

    /**
     * sound mode on incoming message
     */
    public boolean genSound = false;

    /**
     * push deep link
     */
    public String deeplinkUrl = "";

    /**
     * deep link param
     */
    public JSONObject deeplinkJson = new JSONObject();

    /**
     * campaign id
     */
    public String campaignId = "";

    /**
     * campaign revision number
     */
    public int campaignRevisionNo = 0;

    /**
     * campaign step id
     */
    public String stepId = "";

    /**
     * push cycle time
     */
    public String cycleTime = "";

    /**
     * push notification id
     */
    public int notificationId = 0;

    public RemotePushModel() {
    }

    /**
     * Fills only the tracking fields and leaves the display text empty, so isAvailable depends
     * only on the three strings passed here.
     */
    public RemotePushModel(String campaignId, int campaignRevisionNo, String stepId, String cycleTime) {
        this.campaignId = campaignId;
        this.campaignRevisionNo = campaignRevisionNo;
        this.stepId = stepId;
        this.cycleTime = cycleTime;
    }

    /**
     * json object to push parameter
     *
     * @param json JSONObject
     */
    public RemotePushModel(Context context, JSONObject json) {
        // The json must already hold the payload under "abx:gf:fcm"; a json without that key
        // leaves every field at its default.
        initWithJsonObject(context, json);
    }

    public RemotePushModel(Context context, RemoteMessage remoteMessage) {
        if (remoteMessage == null) {
            AbxLog.e("remoteMessage is null", true);
            return;
        }

        // RemoteMessage data is a string map, so the payload arrives as one JSON string under
        // "abx:gf:fcm" that must be parsed before use.
        Bundle bundle = CommonUtils.convertToBundle(remoteMessage.getData());
        String fcmProperty = bundle.getString("abx:gf:fcm");
        if (CommonUtils.isNullOrEmpty(fcmProperty)) {
            AbxLog.w("ERROR :: notification properties is empty", false);
            return;
        }

        JSONObject fcmObject;
        try {
            // Unlike the Bundle constructor, this one stops here on a malformed string, before
            // initWithJsonObject runs.
            fcmObject = new JSONObject(fcmProperty);
        } catch (JSONException e) {
            AbxLog.e("Selvedex push data don't exist!", e, true);
            return;
        }

        JSONObject remotePushPayload = new JSONObject();
        try {
            //gf 데이터를 감싸기 위해 json 객체에 담아서 전달함.
            remotePushPayload.put("abx:gf:fcm", fcmObject);
            AbxLog.i("remotePushPayload: " + remotePushPayload.toString(), true);
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
        initWithJsonObject(context, remotePushPayload);
    }

    /**
     * Firebase Cloud Messaging 을 이용하여 메시지를 전달받은 경우에 사용한다.
     *
     * @param bundle FCM 메시지 Bundle
     */
    public RemotePushModel(Context context, Bundle bundle) {
        if (CommonUtils.isNullOrEmpty(bundle)) {
            AbxLog.e("bundle is empty", false);
            return;
        }

        String fcmProperty = bundle.getString("abx:gf:fcm");
        if (CommonUtils.isNullOrEmpty(fcmProperty)) {
            AbxLog.w("ERROR :: notification properties is empty", false);
            return;
        }

        JSONObject remotePushPayload = new JSONObject();
        try {

            //gf 데이터를 감싸기 위해 json 객체에 담아서 전달함.
            remotePushPayload.put("abx:gf:fcm", new JSONObject(fcmProperty));
            AbxLog.i("remotePushPayload: " + remotePushPayload.toString(), true);
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }

        initWithJsonObject(context, remotePushPayload);
    }

    private void initWithJsonObject(Context context, JSONObject payload) {
        JSONObject pushMessage = new JSONObject();
        try {
            // Replaces the placeholder assigned above. If the key is missing or does not hold an
            // object, nothing further is parsed.
            pushMessage = payload.getJSONObject("abx:gf:fcm");
        } catch (JSONException e) {
            AbxLog.e("Selvedex push data don't exist!", e, true);
            return;
        }

        try {
            // 트래킹 데이터 파싱
            campaignId = pushMessage.getString("abx:gf:campaign_id");
            campaignRevisionNo = pushMessage.getInt("abx:gf:campaign_revision_no");
            stepId = pushMessage.getString("abx:gf:step_id");
            cycleTime = pushMessage.getString("abx:gf:cycle_time");
        } catch (JSONException e) {
            AbxLog.e("Selvedex push tracking parameters don't exist!", e, true);
            return;
        }

        try {
            // Each optional key is read only when PushUtils.hasValue reports it. A value that is
            // present but of the wrong type, such as a non-integer notification_id, throws to the
            // outer catch. That skips every later key, including the app-name title fallback.
            if (PushUtils.hasValue(pushMessage, "deep_link_url")) {
                deeplinkUrl = pushMessage.getString("deep_link_url");
            }
            if (PushUtils.hasValue(pushMessage, "deep_link_json")) {
                // This inner catch keeps a bad deep_link_json from stopping the parse:
                // deeplinkJson stays the empty object and parsing continues.
                try {
                    deeplinkJson = pushMessage.getJSONObject("deep_link_json");
                } catch (JSONException e) {
                    AbxLog.w("deepLinkJson parsing error", false);
                }
            }

            // 알림 아이디
            if (PushUtils.hasValue(pushMessage, "notification_id")) {
                notificationId = pushMessage.getInt("notification_id");
            }

            // 어플 실행중 푸시 생성 여부 true 포그라운드 / false 백그라운드
            if (PushUtils.hasValue(pushMessage, "gen_while_run")) {
                genWhileRun = pushMessage.getBoolean("gen_while_run");
            }

            // 진동 유무
            if (PushUtils.hasValue(pushMessage, "gen_vibe")) {
                genVibe = pushMessage.getBoolean("gen_vibe");
            }

            // 사운드 유무
            if (PushUtils.hasValue(pushMessage, "gen_sound")) {
                genSound = pushMessage.getBoolean("gen_sound");
            }

            // 일반적인 단일 타이틀 / 문자열 PUSH 의 경우
            if (PushUtils.hasValue(pushMessage, "alert")) {
                JSONObject defaultPushData = pushMessage.optJSONObject("alert");
                initPushData(defaultPushData);
            }

            // 다국어에 따라서는 푸시를 나눠서 처리해야 하는 경우
            if (PushUtils.hasValue(pushMessage, "custom_alert")) {
                // initPushData writes only the keys it finds, and "custom_alert" is applied after
                // "alert", so it overrides field by field. A field absent from the localized alert
                // keeps the value it got from "alert".
                JSONObject customAlertElement = pushMessage.optJSONObject("custom_alert");
                String language = CommonUtils.getLanguage(context);
                AbxLog.d("Notification setting default language : " + language, false);

                // 다국어 해석
                JSONObject alias = PushUtils.getAlertObject(language, customAlertElement, pushMessage);

                // 다국어 처리에 맞는 push data 설정
                initPushData(alias);
            }

            //app name 넣어주기
            if (CommonUtils.isNullOrEmpty(title)) {
                // Runs only after both alert blocks, so the app name is used only when neither of
                // them supplied a title.
                title = PushUtils.getAppName(context);
            }
        } catch (JSONException e) {
            AbxLog.e("Selvedex push data parsing error", e, true);
        }
    }

    /**
     * Copies each text key that is present into its field and leaves the rest unchanged, so later
     * calls layer over earlier ones. An empty object changes nothing. If an exception occurs, it
     * is logged, and the fields set earlier in this call keep their new values.
     */
    private void initPushData(JSONObject pushData) {
        if (pushData.length() == 0) {
            AbxLog.d("JSONObject is empty", true);
            return;
        }

        try {
            // 메시지 타이틀
            if (PushUtils.hasValue(pushData, "title")) {
                title = pushData.getString("title");
            }

            // 메시지 바디
            if (PushUtils.hasValue(pushData, "body")) {
                body = pushData.getString("body");
            }

            // 확장 메시지 스타일에 적용되는 BigText 스타일의 타이틀
            if (PushUtils.hasValue(pushData, "big_text_title")) {
                bigTextTitle = pushData.getString("big_text_title");
            }

            // 확장 메시지 스타일에 적용되는 BigText 스타일의 본문
            if (PushUtils.hasValue(pushData, "big_text_body")) {
                bigTextBody = pushData.getString("big_text_body");
            }

            // imageUrl : 이미지 URL
            if (PushUtils.hasValue(pushData, "img")) {
                imageUrl = pushData.getString("img");
            }

            // 확장 메시지 스타일에 적용되는 Summary 전용
            if (PushUtils.hasValue(pushData, "summary_text")) {
                summaryText = pushData.getString("summary_text");
            }

            // largeIconUrl : 큰 아이콘 URL
            if (PushUtils.hasValue(pushData, "large_icon")) {
                largeIconUrl = pushData.getString("large_icon");
            }

        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    /**
     * @return open push event parameter
     */
    public JSONObject toOpenPushEventParamJson() {
        JSONObject json = new JSONObject();
        try {
            // Uses the same keys that initWithJsonObject reads, so a parsed model sends back its
            // campaign id, step id, revision number and cycle time unchanged.
            json.put("abx:gf:campaign_id", this.campaignId)
                    .put("abx:gf:step_id", this.stepId)
                    .put("abx:gf:campaign_revision_no", this.campaignRevisionNo)
                    .put("abx:gf:cycle_time", this.cycleTime);
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
        return json;
    }

    /**
     * @return is valid model
     */
    public boolean isAvailable() {
        // Validity rests only on the tracking parameters; display fields such as title or body are
        // not checked.
        if (!isOpenPushEventParamAvailable()) {
            return false;
        }

        return true;
    }

    /**
     * @return is valid open push param
     */
    public boolean isOpenPushEventParamAvailable() {
        // campaignRevisionNo is not checked, so 0 passes; the check fails if any of the three
        // strings is null or empty.
        if (CommonUtils.isNullOrEmpty(this.campaignId)) {
            return false;
        }

        if (CommonUtils.isNullOrEmpty(this.stepId)) {
            return false;
        }

        if (CommonUtils.isNullOrEmpty(this.cycleTime)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // Lists every field, including the raw deeplinkJson text, in a multi-line form for
        // logging.
        return "AbxRemotePushModel{" +
                "\n title='" + title + '\'' +
                ",\n body='" + body + '\'' +
                ",\n bigTextTitle='" + bigTextTitle + '\'' +
                ",\n bigTextBody='" + bigTextBody + '\'' +
                ",\n summaryText='" + summaryText + '\'' +
                ",\n imageUrl='" + imageUrl + '\'' +
                ",\n largeIconUrl='" + largeIconUrl + '\'' +
                ",\n genWhileRun=" + genWhileRun +
                ",\n genVibe=" + genVibe +
                ",\n genSound=" + genSound +
                ",\n deeplinkUrl='" + deeplinkUrl + '\'' +
                ",\n deeplinkJson=" + deeplinkJson +
                ",\n campaignId='" + campaignId + '\'' +
                ",\n campaignRevisionNo=" + campaignRevisionNo +
                ",\n stepId='" + stepId + '\'' +
                ",\n cycleTime='" + cycleTime + '\'' +
                ",\n notificationId=" + notificationId +
                "\n}";
    }
}
