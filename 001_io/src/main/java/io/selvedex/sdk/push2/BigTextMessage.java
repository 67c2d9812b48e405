package io.selvedex.sdk.push2;

import io.selvedex.sdk.component.AbxLog;

import org.json.JSONException;
import org.json.JSONObject;

public class BigTextMessage extends PushMessageBase {
    /**
     * Defaults to an empty string, and setFromJSONObject also stores an empty string when
     * "bigText" is missing.
     */
    public String bigText = ""; // Big Text Style 형태의 본문 메시지

    public static BigTextMessage fromJSONObject(JSONObject jsonObject) {
        BigTextMessage message = new BigTextMessage();
        message.setFromJSONObject(jsonObject);
        return message;
    }

    /**
     * Reads every key with an opt method, so absent values become 0 or an empty string rather than
     * an exception. Unlike the big-picture form, no resource id or image URL is read.
     */
    public BigTextMessage setFromJSONObject(JSONObject jsonObject) {
        setSecond(jsonObject.optLong("second", 0));
        setEventId(jsonObject.optInt("eventId", 0));
        setTitle(jsonObject.optString("title"));
        setContentText(jsonObject.optString("contentText"));
        setSummaryText(jsonObject.optString("summaryText"));
        setBigContentTitle(jsonObject.optString("bigContentTitle"));
        this.setBigText(jsonObject.optString("bigText"));
        setDeepLinkUri(jsonObject.optString("deepLinkUri"));

        return this;
    }

    public BigTextMessage() {

    }

    public String getBigText() {
        return bigText;
    }

    public BigTextMessage setBigText(String bigText) {
        this.bigText = bigText;
        return this;
    }

    public BigTextMessage setTitle(String title) {
        this.title = title;
        return this;
    }

    public BigTextMessage setSecond(long second) {
        this.second = second;
        return this;
    }

    public BigTextMessage setContentText(String contentText) {
        this.contentText = contentText;
        return this;
    }

    public BigTextMessage setSummaryText(String summaryText) {
        this.summaryText = summaryText;
        return this;
    }

    public BigTextMessage setBigContentTitle(String bigContentTitle) {
        this.bigContentTitle = bigContentTitle;
        return this;
    }

    public BigTextMessage setEventId(int eventId) {
        this.eventId = eventId;
        return this;
    }

    public BigTextMessage setDeepLinkUri(String deepLinkUri) {
        this.deepLinkUri = deepLinkUri;
        return this;
    }

    /**
     * Writes the same key set that setFromJSONObject reads. A null string field is dropped because
     * JSONObject.put with null removes the key, and any JSONException is logged while the partly
     * built object is still returned.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("second", second)
                    .put("eventId", eventId)
                    .put("title", title)
                    .put("contentText", contentText)
                    .put("summaryText", summaryText)
                    .put("bigContentTitle", bigContentTitle)
                    .put("bigText", bigText)
                    .put("deepLinkUri", deepLinkUri);
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
        return jsonObject;
    }
}
