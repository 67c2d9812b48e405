/*
 * Holds one button definition. fromJSONString reads a JSON array of button objects into a list,
 * and getJson writes a button back under the same seven keys. The scheme field maps to
 * "scheme_android" in both directions.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are final and set only by the constructor, so a button does not change after it is built.
 */
public class KakaoButton implements IDataModel{

    @Nullable
    public final String name;
    @Nullable
    public final String type;
    @Nullable
    public final String urlPc;
    @Nullable
    public final String urlMobile;
    @Nullable
    public final String scheme;
    @Nullable
    public final String chatExtra;
    @Nullable
    public final String chatEvent;


    public KakaoButton(@Nullable String name, @Nullable String type, @Nullable String urlPc, @Nullable String urlMobile, @Nullable String scheme, @Nullable String chatExtra, @Nullable String chatEvent) {
        this.name = name;
        this.type = type;
        this.urlPc = urlPc;
        this.urlMobile = urlMobile;
        this.scheme = scheme;
        this.chatExtra = chatExtra;
        this.chatEvent = chatEvent;

    }

    /**
     * Malformed JSON is logged and leaves the initial empty array, so the result is an empty list
     * rather than an exception. Array elements that are not objects are skipped, so the list can
     * be shorter than the array.
     */
    public static List<KakaoButton> fromJSONString(String json) {
        List<KakaoButton> buttons = new ArrayList<>();
        JSONArray jsonArray = new JSONArray();

        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            AbxLog.w(e, true);
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject buttonData;

            // Each value is read with optString, so an absent key gives an empty string before
            // CommonUtils.convertNullStringToNull is applied to it.
            if ((buttonData = jsonArray.optJSONObject(i)) != null) {
                buttons.add(new KakaoButton(
                        CommonUtils.convertNullStringToNull(buttonData.optString("name")),
                        CommonUtils.convertNullStringToNull(buttonData.optString("type")),
                        CommonUtils.convertNullStringToNull(buttonData.optString("url_pc")),
                        CommonUtils.convertNullStringToNull(buttonData.optString("url_mobile")),
                        CommonUtils.convertNullStringToNull(buttonData.optString("scheme_android")),
                        CommonUtils.convertNullStringToNull(buttonData.optString("chat_extra")),
                        CommonUtils.convertNullStringToNull(buttonData.optString("chat_event"))
                ));
            }
        }

        return buttons;
    }

    @Override
    public String toString() {
        return "KakaoButton{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", urlPc='" + urlPc + '\'' +
                ", urlMobile='" + urlMobile + '\'' +
                ", scheme='" + scheme + '\'' +
                ", chatExtra='" + chatExtra + '\'' +
                ", chatEvent='" + chatEvent + '\'' +
                '}';
    }

    /**
     * Builds the object with JsonBuilder's chained put and returns it directly, using the same
     * keys that fromJSONString reads. Null fields are passed to put as they are.
     */
    @Override
    public JSONObject getJson() throws JSONException {
        return new JsonBuilder()
                .put("name", name)
                .put("type", type)
                .put("url_pc", urlPc)
                .put("url_mobile", urlMobile)
                .put("scheme_android", scheme)
                .put("chat_extra", chatExtra)
                .put("chat_event", chatEvent);
    }
}
