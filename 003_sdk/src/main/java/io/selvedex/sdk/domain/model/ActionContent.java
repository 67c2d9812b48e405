/*
 * Holds the display content of one notification action in final fields and converts it between
 * JSON and object form. fromJSONString reads each field with org.json's opt* lookups, so absent
 * keys fall back to defaults instead of throwing, and hands the button list to
 * KakaoButton.fromJSONString. getJson writes the fields back under the same keys that
 * fromJSONString reads, with the buttons serialized through KakaoButton.getJson, so an instance
 * can be stored as JSON and rebuilt.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.SafeGetter;
import io.selvedex.sdk.domain.function.ValueSupplier;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.SdkUtils;

import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionContent implements IDataModel {
    public final long notificationId;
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
    @Nullable
    public final String largeIconUrl;
    @Nullable
    public final String imgUrl;
    @Nullable
    public final JSONObject deeplinkJson;
    @Nullable
    public final String deeplinkUrl;
    public final boolean isWideImage;
    @Nullable
    public final String imageClickLink;

    /**
     * Buttons parsed from the "buttons" entry; fromJSONString always supplies a non-null list,
     * empty when there are no buttons.
     */
    public final List<KakaoButton> kakaoButtons;

    public static ActionContent fromJSONString(String json) {
        // Parsing goes through SafeGetter, and getOrEmpty is given a supplier of a new empty
        // JSONObject as its fallback; reading from an empty object, optLong gives 0, optBoolean
        // false, optString an empty string and optJSONObject null.
        JSONObject actionDetail = SafeGetter.of(() -> new JSONObject(json))
                .getOrEmpty((ValueSupplier<JSONObject>) JSONObject::new);

        // Each string field is read with optString, which yields an empty string for a missing
        // key, and then passed through CommonUtils.convertNullStringToNull. For "buttons",
        // optString turns a stored JSON array into its text, for example [{"name":"A"}], which
        // KakaoButton.fromJSONString parses again.
        return new ActionContent(
                actionDetail.optLong("notification_id"),
                CommonUtils.convertNullStringToNull(actionDetail.optString("title")),
                CommonUtils.convertNullStringToNull(actionDetail.optString("subtitle")),
                CommonUtils.convertNullStringToNull(actionDetail.optString("body")),
                CommonUtils.convertNullStringToNull(actionDetail.optString("big_text_title")),
                CommonUtils.convertNullStringToNull(actionDetail.optString("big_text_body")),
                CommonUtils.convertNullStringToNull(actionDetail.optString("summary_text")),
                CommonUtils.convertNullStringToNull(actionDetail.optString("large_icon")),
                CommonUtils.convertNullStringToNull(actionDetail.optString("img")),
                actionDetail.optJSONObject("deep_link_json"),
                CommonUtils.convertNullStringToNull(actionDetail.optString("deep_link_url")),
                actionDetail.optBoolean("is_wide_img"),
                CommonUtils.convertNullStringToNull(actionDetail.optString("img_link")),
                KakaoButton.fromJSONString(actionDetail.optString("buttons")));
    }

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
            List<KakaoButton> kakaoButtons) {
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
        JSONObject json = new JSONObject();
        // Buttons are mapped to JSON objects with SdkUtils.mapSafely and wrapped in a JSONArray,
        // so "buttons" is written as an array that fromJSONString can read back.
        JSONArray jsonArray = new JSONArray(SdkUtils.mapSafely(this.kakaoButtons, KakaoButton::getJson));

        // org.json's put removes the key when the value is null, so a null title, deeplinkJson or
        // other nullable field is left out of the output rather than written as JSON null.
        json.put("notification_id", this.notificationId);
        json.put("title", this.title);
        json.put("subtitle", this.subtitle);
        json.put("body", this.body);
        json.put("big_text_title", this.bigTextTitle);
        json.put("big_text_body", this.bigTextBody);
        json.put("summary_text", this.summaryText);
        json.put("large_icon", this.largeIconUrl);
        json.put("img", this.imgUrl);
        json.put("deep_link_json", this.deeplinkJson);
        json.put("deep_link_url", this.deeplinkUrl);
        json.put("is_wide_img", this.isWideImage);
        json.put("img_link", this.imageClickLink);
        json.put("buttons", jsonArray);

        return json;
    }

    @Override
    public String toString() {
        return "ActionContent{" +
                "notificationId=" + this.notificationId +
                ", title='" + this.title + '\'' +
                ", subtitle='" + this.subtitle + '\'' +
                ", body='" + this.body + '\'' +
                ", bigTextTitle='" + this.bigTextTitle + '\'' +
                ", bigTextBody='" + this.bigTextBody + '\'' +
                ", summaryText='" + this.summaryText + '\'' +
                ", largeIconUrl='" + this.largeIconUrl + '\'' +
                ", imgUrl='" + this.imgUrl + '\'' +
                ", deeplinkJson=" + this.deeplinkJson +
                ", deeplinkUrl='" + this.deeplinkUrl + '\'' +
                ", isWideImage=" + this.isWideImage +
                ", imageClickLink='" + this.imageClickLink + '\'' +
                ", kakaoButtons=" + this.kakaoButtons +
                '}';
    }
}
