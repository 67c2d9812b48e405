/*
 * Holds the data of one big-picture notification and converts it to and from a flat JSONObject.
 * The static factory builds an empty instance and fills it through setFromJSONObject. toJSONObject
 * writes the same keys back, so its output can be fed through fromJSONObject to rebuild the
 * message. The setters return this as BigPictureMessage so calls can be chained, and most of the
 * fields they write are declared in PushMessageBase rather than here.
 */
package io.selvedex.sdk.push2;

import io.selvedex.sdk.component.AbxLog;

import org.json.JSONException;
import org.json.JSONObject;

public class BigPictureMessage extends PushMessageBase {
    /**
     * Starts at 0, which is also what setFromJSONObject stores when "resourceId" is missing or not
     * readable as an int.
     */
    public int resourceId = 0; // 리소스 id 값
    public String bigPictureUrl = ""; // Big Picture Style에 나타나는 큰 이미지

    public static BigPictureMessage fromJSONObject(JSONObject jsonObject) {
        BigPictureMessage message = new BigPictureMessage();
        message.setFromJSONObject(jsonObject);
        return message;
    }

    /**
     * Missing keys fall back to defaults instead of throwing: optLong and optInt give 0 and
     * optString gives an empty string, so a partial object still yields a usable message.
     */
    public BigPictureMessage setFromJSONObject(JSONObject jsonObject) {
        setSecond(jsonObject.optLong("second", 0));
        setEventId(jsonObject.optInt("eventId", 0));
        this.setResourceId(jsonObject.optInt("resourceId", 0));
        setTitle(jsonObject.optString("title"));
        setContentText(jsonObject.optString("contentText"));
        setSummaryText(jsonObject.optString("summaryText"));
        setBigContentTitle(jsonObject.optString("bigContentTitle"));
        this.setBigPictureUrl(jsonObject.optString("bigPictureUrl"));
        setDeepLinkUri(jsonObject.optString("deepLinkUri"));

        return this;
    }

    public BigPictureMessage() {

    }

    public int getResourceId() {
        return resourceId;
    }

    public BigPictureMessage setResourceId(int resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    public String getBigPictureUrl() {
        return bigPictureUrl;
    }

    public BigPictureMessage setBigPictureUrl(String bigPictureUrl) {
        this.bigPictureUrl = bigPictureUrl;
        return this;
    }

    public BigPictureMessage setTitle(String title) {
        this.title = title;
        return this;
    }

    public BigPictureMessage setSecond(long second) {
        this.second = second;
        return this;
    }

    public BigPictureMessage setContentText(String contentText) {
        this.contentText = contentText;
        return this;
    }

    public BigPictureMessage setSummaryText(String summaryText) {
        this.summaryText = summaryText;
        return this;
    }

    public BigPictureMessage setBigContentTitle(String bigContentTitle) {
        this.bigContentTitle = bigContentTitle;
        return this;
    }

    public BigPictureMessage setEventId(int eventId) {
        this.eventId = eventId;
        return this;
    }

    public BigPictureMessage setDeepLinkUri(String deepLinkUri) {
        this.deepLinkUri = deepLinkUri;
        return this;
    }

    /**
     * Key names match those read in setFromJSONObject; a string field holding null is left out,
     * since JSONObject.put with a null value removes the key.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("second", second)
                    .put("eventId", eventId)
                    .put("resourceId", resourceId)
                    .put("title", title)
                    .put("contentText", contentText)
                    .put("summaryText", summaryText)
                    .put("bigContentTitle", bigContentTitle)
                    .put("bigPictureUrl", bigPictureUrl)
                    .put("deepLinkUri", deepLinkUri);
        } catch (JSONException e) {
            // The error is logged and the object is still returned with whatever keys were put
            // before the failure.
            AbxLog.e(e, true);
        }
        return jsonObject;
    }
}
