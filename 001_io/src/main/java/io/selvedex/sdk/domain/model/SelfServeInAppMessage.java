/*
 * Keeps a campaign id and its extra attributes as a raw string, and parses that string into JSON
 * only when asked.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfServeInAppMessage {
    public final @Nullable String campaignId;
    public final @Nullable String extAttrString;

    public SelfServeInAppMessage(@Nullable String campaignId, @Nullable String extAttrString) {
        this.campaignId = campaignId;
        this.extAttrString = extAttrString;
    }

    public @Nullable String getCampaignId() {
        return campaignId;
    }

    /**
     * Parses again on every call and returns a new object each time. Input for which
     * CommonUtils.isNullOrEmpty is true, and malformed JSON (which is logged), both give an empty
     * object, so these paths never return null.
     */
    public @Nullable JSONObject getExtAttr() {
        JSONObject extAttrJson = new JSONObject();

        if (CommonUtils.isNullOrEmpty(extAttrString)) {
            return extAttrJson;
        }

        try {
            extAttrJson = new JSONObject(extAttrString);
        } catch (JSONException e) {
            AbxLog.w(e, true);
        }

        return extAttrJson;
    }

    @Override
    public String toString() {
        return "{" +
                "campaignId='" + campaignId + '\'' +
                ", extAttrString='" + extAttrString + '\'' +
                '}';
    }
}
