/*
 * Holds one push notification's content in final fields and converts it to and from JSON.
 * fromJSONString parses a payload string and reads each field by key, while getJson writes the
 * same keys back, converting each button and putting the result into a JsonBuilder so that null
 * fields become JSON null. KakaoButton parses and serializes the buttons.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.domain.ABXConstants;
import io.selvedex.sdk.domain.CompatConstants;
import io.selvedex.sdk.domain.function.ThrowingFunction;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionContent implements IDataModel {
    // Message identifier
    public final long notificationId;

    // The messages of push notification
    @Nullable
    public final String title;
    @Nullable
    public final String subtitle;
    @Nullable
    public final String body;
    @Nullable
    public final String bigTextTitle;
    @Nullable
    public final String bigTextBody;
    @Nullable
    public final String summaryText;

    // The resources of push notification
    @Nullable
    public final String largeIconUrl;
    @Nullable
    public final String imgUrl;

    //DeepLink data
    @Nullable
    public final JSONObject deeplinkJson;
    @Nullable
    public final String deeplinkUrl;

    // Wide image
    public final boolean isWideImage;
    /**
     * Read from and written to the literal key "img_link"; subtitle and is_wide_img also use
     * literal keys rather than ABXConstants.
     */
    @Nullable
    public final String imageClickLink;

    // kakao buttons
    public final List<KakaoButton> kakaoButtons;

    public static ActionContent fromJSONString(String extraInformation) {
        JSONObject pushProperties = new JSONObject();
        // Malformed input is logged and leaves pushProperties empty, so every field falls back to
        // its opt default: notificationId 0, isWideImage false, deeplinkJson null and each string
        // read as "" before CommonUtils.convertNullStringToNull.
        try {
            pushProperties = new JSONObject(extraInformation);
        } catch (JSONException e) {
            AbxLog.w(e, false);
        }

        // A plain JSONObject is used here, so optJSONObject returns null for a missing or
        // non-object deep_link_json, unlike the JsonBuilder fallback. The buttons entry is read as
        // text, so an array yields its serialized form and a missing entry yields "". Example:
        // {"notification_id":7,"is_wide_img":true} gives notificationId 7 and isWideImage true.
        return new ActionContent(
                pushProperties.optLong(ABXConstants.PUSH_REMOTE_KEY_NOTIFICATION_ID),
                CommonUtils.convertNullStringToNull(pushProperties.optString(ABXConstants.PUSH_REMOTE_KEY_TITLE)),
                CommonUtils.convertNullStringToNull(pushProperties.optString("subtitle")),
                CommonUtils.convertNullStringToNull(pushProperties.optString(ABXConstants.PUSH_REMOTE_KEY_BODY)),
                CommonUtils.convertNullStringToNull(pushProperties.optString(ABXConstants.PUSH_REMOTE_KEY_BIG_TITLE)),
                CommonUtils.convertNullStringToNull(pushProperties.optString(ABXConstants.PUSH_REMOTE_KEY_BIG_BODY)),
                CommonUtils.convertNullStringToNull(pushProperties.optString(ABXConstants.PUSH_REMOTE_KEY_SUMMARY_TEXT)),
                CommonUtils.convertNullStringToNull(pushProperties.optString(ABXConstants.PUSH_REMOTE_KEY_PUSH_LARGE_ICON)),
                CommonUtils.convertNullStringToNull(pushProperties.optString(ABXConstants.PUSH_REMOTE_KEY_PUSH_IMAGE)),
                pushProperties.optJSONObject(ABXConstants.PUSH_REMOTE_KEY_DEEPLINKJSON),
                CommonUtils.convertNullStringToNull(pushProperties.optString(ABXConstants.PUSH_REMOTE_KEY_DEEPLINKURL)),
                pushProperties.optBoolean("is_wide_img"),
                CommonUtils.convertNullStringToNull(pushProperties.optString("img_link")),
                KakaoButton.fromJSONString(pushProperties.optString(CompatConstants.PUSH_REMOTE_KEY_PUSH_BUTTONS)));
    }

    /**
     * Arguments are stored as given, so the button list and deeplinkJson are kept by reference and
     * later changes to them show through.
     */
    public ActionContent(
            long notificationId,
            @Nullable String title,
            @Nullable String subtitle,
            @Nullable String body,
            @Nullable String bigTextTitle,
            @Nullable String bigTextBody,
            @Nullable String summaryText,
            @Nullable String largeIconUrl,
            @Nullable String imgUrl,
            @Nullable JSONObject deeplinkJson,
            @Nullable String deeplinkUrl,
            boolean isWideImage,
            @Nullable String imageClickLink,
            List<KakaoButton> kakaoButtons
    ) {
        this.notificationId = notificationId;
        this.title = title;
        this.subtitle = subtitle;
        this.body = body;
        this.bigTextTitle = bigTextTitle;
        this.bigTextBody = bigTextBody;
        this.summaryText = summaryText;
        this.largeIconUrl = largeIconUrl;
        this.imgUrl = imgUrl;
        this.deeplinkJson = deeplinkJson;
        this.deeplinkUrl = deeplinkUrl;
        this.isWideImage = isWideImage;
        this.imageClickLink = imageClickLink;
        this.kakaoButtons = kakaoButtons;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JsonBuilder json = new JsonBuilder();

        // Buttons that fail to convert are skipped
        ThrowingFunction<KakaoButton, JSONObject, Exception> toJson = KakaoButton::getJson;
        List<JSONObject> buttonJsons = new ArrayList<>();
        // A null kakaoButtons list throws NullPointerException here, before any field is written.
        for (KakaoButton button : kakaoButtons) {
            try {
                buttonJsons.add(toJson.apply(button));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When conversions fail the array holds fewer entries than kakaoButtons, with the
        // surviving buttons in their original order.
        JSONArray buttons = new JSONArray(buttonJsons);

        // JsonBuilder.put stores null fields as JSON null, so every key appears in the output even
        // when its field is null; notificationId and isWideImage are boxed.
        json.put(ABXConstants.PUSH_REMOTE_KEY_NOTIFICATION_ID, notificationId);
        json.put(ABXConstants.PUSH_REMOTE_KEY_TITLE, title);
        json.put("subtitle", subtitle);
        json.put(ABXConstants.PUSH_REMOTE_KEY_BODY, body);
        json.put(ABXConstants.PUSH_REMOTE_KEY_BIG_TITLE, bigTextTitle);
        json.put(ABXConstants.PUSH_REMOTE_KEY_BIG_BODY, bigTextBody);
        json.put(ABXConstants.PUSH_REMOTE_KEY_SUMMARY_TEXT, summaryText);
        json.put(ABXConstants.PUSH_REMOTE_KEY_PUSH_LARGE_ICON, largeIconUrl);
        json.put(ABXConstants.PUSH_REMOTE_KEY_PUSH_IMAGE, imgUrl);
        json.put(ABXConstants.PUSH_REMOTE_KEY_DEEPLINKJSON, deeplinkJson);
        json.put(ABXConstants.PUSH_REMOTE_KEY_DEEPLINKURL, deeplinkUrl);
        json.put("is_wide_img", isWideImage);
        json.put("img_link", imageClickLink);
        // fromJSONString reads this entry back through optString, so KakaoButton.fromJSONString
        // receives the array's text form.
        json.put(CompatConstants.PUSH_REMOTE_KEY_PUSH_BUTTONS, buttons);
        return json;
    }

    /**
     * String fields are wrapped in quotes, so a null field prints as 'null'; deeplinkJson and
     * kakaoButtons use their own toString.
     */
    @Override
    public String toString() {
        return "ActionContent{" +
                "notificationId=" + notificationId +
                ", title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", body='" + body + '\'' +
                ", bigTextTitle='" + bigTextTitle + '\'' +
                ", bigTextBody='" + bigTextBody + '\'' +
                ", summaryText='" + summaryText + '\'' +
                ", largeIconUrl='" + largeIconUrl + '\'' +
                ", imgUrl='" + imgUrl + '\'' +
                ", deeplinkJson=" + deeplinkJson +
                ", deeplinkUrl='" + deeplinkUrl + '\'' +
                ", isWideImage=" + isWideImage +
                ", imageClickLink='" + imageClickLink + '\'' +
                ", kakaoButtons=" + kakaoButtons +
                '}';
    }
}
