/*
 * Button definition attached to an action's content, parsed from JSON array text by fromJSONString
 * and written back by getJson under the same keys, with the scheme field mapped to
 * "scheme_android" in both directions.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.SafeGetter;
import io.selvedex.sdk.domain.function.ValueSupplier;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KakaoButton implements IDataModel {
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

    /**
     * Builds a fresh list on every call, so callers get an empty list rather than null when the
     * text holds no usable buttons.
     */
    public static List<KakaoButton> fromJSONString(String json) {
        List<KakaoButton> kakaoButtons = new ArrayList<>();
        // getOrEmpty is handed a supplier of a new empty JSONArray as its fallback; iterating an
        // empty array adds nothing.
        JSONArray buttons = SafeGetter
                .of(() -> new JSONArray(json)).getOrEmpty((ValueSupplier<JSONArray>) JSONArray::new);

        for (int i = 0; i < buttons.length(); i++) {
            // optJSONObject returns null for entries that are not objects, which are skipped; for
            // [{"name":"A"}, 5] the list ends with one button built from the first entry and the 5
            // ignored.
            JSONObject button = buttons.optJSONObject(i);

            if (button != null) {
                // Each string is read with optString, giving an empty string for a missing key,
                // and passed through CommonUtils.convertNullStringToNull.
                kakaoButtons.add(
                        new KakaoButton(
                                CommonUtils.convertNullStringToNull(button.optString("name")),
                                CommonUtils.convertNullStringToNull(button.optString("type")),
                                CommonUtils.convertNullStringToNull(button.optString("url_pc")),
                                CommonUtils.convertNullStringToNull(button.optString("url_mobile")),
                                CommonUtils.convertNullStringToNull(button.optString("scheme_android")),
                                CommonUtils.convertNullStringToNull(button.optString("chat_extra")),
                                CommonUtils.convertNullStringToNull(button.optString("chat_event"))));
            }
        }

        return kakaoButtons;
    }

    public KakaoButton(@Nullable String name, @Nullable String type, @Nullable String urlPc, @Nullable String urlMobile, @Nullable String scheme, @Nullable String chatExtra, @Nullable String chatEvent) {
        this.name = name;
        this.type = type;
        this.urlPc = urlPc;
        this.urlMobile = urlMobile;
        this.scheme = scheme;
        this.chatExtra = chatExtra;
        this.chatEvent = chatEvent;
    }

    @Override
    public String toString() {
        return "KakaoButton{" +
                "name='" + this.name + '\'' +
                ", type='" + this.type + '\'' +
                ", urlPc='" + this.urlPc + '\'' +
                ", urlMobile='" + this.urlMobile + '\'' +
                ", scheme='" + this.scheme + '\'' +
                ", chatExtra='" + this.chatExtra + '\'' +
                ", chatEvent='" + this.chatEvent + '\'' +
                '}';
    }

    @Override
    public JSONObject getJson() throws JSONException {
        // Null fields are omitted, since put removes a key whose value is null.
        JSONObject json = new JSONObject();
        json.put("name", this.name);
        json.put("type", this.type);
        json.put("url_pc", this.urlPc);
        json.put("url_mobile", this.urlMobile);
        json.put("scheme_android", this.scheme);
        json.put("chat_extra", this.chatExtra);
        json.put("chat_event", this.chatEvent);

        return json;
    }
}
