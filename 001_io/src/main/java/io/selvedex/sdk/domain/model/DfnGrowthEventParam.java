/*
 * Holds one growth-campaign step (campaign id, revision number, step id, cycle time), built by
 * fromJSON from a config string and written by getJson under ABXConstants' colon-separated keys.
 * Those differ from the underscore keys fromJSON reads, so getJson output cannot be fed back to
 * fromJSON.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.domain.ABXConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class DfnGrowthEventParam implements IDataModel {

    public final String campaignId;
    public final int campaignRevisionNo;
    public final String stepId;
    public final String cycleTime;

    public DfnGrowthEventParam(String campaignId, int campaignRevisionNo, String stepId, String cycleTime) {
        this.campaignId = campaignId;
        this.campaignRevisionNo = campaignRevisionNo;
        this.stepId = stepId;
        this.cycleTime = cycleTime;
    }

    /**
     * Any failure, including a malformed string or a missing or non-object growth_scenario entry,
     * returns null instead of throwing. Example: {"growth_scenario":{"abx_gf_campaign_id":"c1"}}
     * gives campaignId "c1", revision -1, stepId null and cycleTime null; a missing campaign id
     * becomes "".
     */
    public static DfnGrowthEventParam fromJSON(String growthScenarioExtConfig) {
        try {
            JSONObject extConfigJsonObj = (new JSONObject(growthScenarioExtConfig)).getJSONObject("growth_scenario");
            JSONObject extConfig = extConfigJsonObj;
            String campaignId = extConfigJsonObj.optString("abx_gf_campaign_id");
            int campaignRevisionNo = extConfigJsonObj.optInt("abx_gf_campaign_revision_no", -1);
            // An empty string, whether from a missing key or an explicit "", becomes null.
            String stepId = extConfigJsonObj.optString("abx_gf_step_id").equals("") ? null : extConfig.optString("abx_gf_step_id");
            String cycleTime = extConfigJsonObj.optString("abx_gf_cycle_time").equals("") ? null : extConfig.optString("abx_gf_cycle_time");
            return new DfnGrowthEventParam(campaignId, campaignRevisionNo, stepId, cycleTime);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public JsonBuilder getJson() throws JSONException {
        JsonBuilder json = new JsonBuilder();
        json.put(ABXConstants.GROWTH_EVENT_KEY_CAMPAIGN_ID, campaignId);
        json.put(ABXConstants.GROWTH_EVENT_KEY_CYCLE_TIME, cycleTime);
        json.put(ABXConstants.GROWTH_EVENT_KEY_STEP_ID, stepId);
        // -1 means no revision number was given
        if (campaignRevisionNo != -1) {
            json.put(ABXConstants.GROWTH_EVENT_KEY_CAMPAIGN_REVISION_NO, campaignRevisionNo);
        }
        return json;
    }

    @Override
    public String toString() {
        try {
            return getJson().toString();
        } catch (JSONException ignored) {
            return "";
        }
    }
}
