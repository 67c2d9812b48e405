/*
 * Models an in-app message campaign read from a server response. fromJSON walks
 * data.in_app_messages, builds a trigger list for each entry and calls the first constructor with
 * already-parsed objects. The second constructor instead takes the attribute and config as raw
 * strings and parses them itself. Both constructors put in default background and overlay colors
 * for a "null" color string. No field is reassigned after construction.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.helper.MiscUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

public class DfnInAppMessage {
    /**
     * Fixed color constants held on each instance; in this class they are only printed by
     * toString.
     */
    public final String blackColor = "#000000";
    public final String whiteColor = "#FFFFFF";

    @Nullable public final String campaignId;
    @Nullable public final String type;
    @Nullable public final String position;
    @Nullable public final String identifierType;
    @Nullable public final String html;
    @Nullable public final String bgColor;
    @Nullable public final String overlayColor;
    public final long startDateTime;
    public final long endDateTime;
    @Nullable public final JSONObject extAttr;
    @Nullable public final DfnGrowthEventParam growthEventParam;

    /**
     * Holds the caller's list reference as given. fromJSON passes a fresh list, which is empty
     * when the entry has no triggers array.
     */
    public final List<DfnIAMTrigger> triggers;

    /**
     * Used by fromJSON. Both a real null and the literal "null" fall back to a default color, so
     * bgColor and overlayColor are never null when a message is built this way.
     */
    public DfnInAppMessage(@Nullable String campaignId, @Nullable String type, @Nullable String position, String identifierType, String html, @Nullable String bgColor, @Nullable String overlayColor, long startDateTime, long endDateTime, @Nullable JSONObject extAttr, @Nullable DfnGrowthEventParam growthEventParam, List<DfnIAMTrigger> triggers) {
        this.campaignId = campaignId;

        this.type = type;

        this.position = position;

        this.identifierType = identifierType;

        this.html = html;

        // null string -> #ffffff(white)
        this.bgColor = (bgColor == null || bgColor.equals("null")) ? "#FFFFFF" : bgColor;

        // null string -> #EEEEEEEE
        this.overlayColor = (overlayColor == null || overlayColor.equals("null")) ? "#EEEEEEEE" : overlayColor;

        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        this.extAttr = extAttr;
        this.growthEventParam = growthEventParam;
        this.triggers = triggers;
    }

    /**
     * Unlike the first constructor, only the literal string "null" is replaced for the colors, so
     * a real null color stays null.
     */
    public DfnInAppMessage(@Nullable String campaignId, @Nullable String type, @Nullable String position, String identifierType, String html, String bgColor, String overlayColor, long startDateTime, long endDateTime, String extAttr, String extConfig, List<DfnIAMTrigger> triggers) {
        this.campaignId = campaignId;

        this.type = type;

        this.position = position;

        this.identifierType = identifierType;

        this.html = html;

        // null string -> #ffffff(white)
        this.bgColor = "null".equals(bgColor) ? "#FFFFFF" : bgColor;

        // null string -> #EEEEEEEE
        this.overlayColor = "null".equals(overlayColor) ? "#EEEEEEEE" : overlayColor;

        JSONObject _extAttr;
        DfnGrowthEventParam _growthEventParam;
        // extAttr and extConfig are parsed in one try, so a failure in either sets both results:
        // extAttr becomes an empty object and growthEventParam null, even if extAttr itself
        // parsed. Null inputs skip parsing and stay null.
        try {
            _extAttr = (extAttr == null) ? null : new JSONObject(extAttr);
            _growthEventParam = (extConfig == null) ? null : DfnGrowthEventParam.fromJSON(extConfig);
        } catch (Exception e) {
            _extAttr = new JSONObject();
            _growthEventParam = null;
        }

        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        this.extAttr = _extAttr;
        this.growthEventParam = _growthEventParam;
        this.triggers = triggers;
    }

    /**
     * Returns messages in response order. Any exception, such as a malformed body or a missing
     * "data" object or "in_app_messages" array, is logged and ends the loop. The list then keeps
     * only the entries added before the failure, and it is empty when the top level fails.
     */
    public static List<DfnInAppMessage> fromJSON(String response) {
        List<DfnInAppMessage> inAppMessages = new ArrayList<>();

        try {
            JSONObject dataObject = new JSONObject(response);
            JSONArray inAppMessagesArray = dataObject.getJSONObject("data").getJSONArray("in_app_messages");

            for (int i = 0; i < inAppMessagesArray.length(); i++) {
                JSONObject in_app_message = inAppMessagesArray.getJSONObject(i);
                JSONObject contents = in_app_message.optJSONObject("contents");
                // Missing contents or bg_style gives a null style. That passes null colors to the
                // constructor, which turns them into the defaults.
                JSONObject bgStyle = (contents == null) ? null : contents.optJSONObject("bg_style");
                JSONObject eventConfig = in_app_message.optJSONObject("ext_config");
                JSONArray triggers = in_app_message.optJSONArray("triggers");

                List<DfnIAMTrigger> triggersArray = new ArrayList<>();
                // A missing triggers array leaves the list empty rather than null. optString and
                // optInt read absent keys as an empty string and zero.
                for (int ii = 0; triggers != null && ii < triggers.length(); ii++) {
                    JSONObject trigger = triggers.getJSONObject(ii);

                    triggersArray.add(new DfnIAMTrigger(
                            trigger.optString("type"),
                            trigger.optString("evt"),
                            trigger.optInt("priority")
                    ));
                }

                // ext_config is turned back into a string for DfnGrowthEventParam.fromJSON. The
                // start and end times come from MiscUtils parsing the raw datetime strings.
                inAppMessages.add(new DfnInAppMessage(
                        in_app_message.optString("campaign_id"),
                        in_app_message.optString("type"),
                        in_app_message.optString("position"),
                        in_app_message.optString("identifier_type"),
                        // html 가져오기
                        in_app_message.optString("html"),
                        (bgStyle == null) ? null : bgStyle.optString("bg_color", "#FFFFFF"),
                        (bgStyle == null) ? null : bgStyle.optString("overlay_color", "#EEEEEEEE"),
                        MiscUtils.parseStartDateTime(in_app_message.optString("start_datetime")),
                        MiscUtils.parseEndDateTime(in_app_message.optString("end_datetime")),
                        in_app_message.optJSONObject("ext_attr"),
                        (eventConfig == null) ? null : DfnGrowthEventParam.fromJSON(eventConfig.toString()),
                        triggersArray
                ));
            }
        } catch (Exception e) {
            AbxLog.e(e, true);
        }

        return inAppMessages;
    }

    //----- getter
    public String getCampaignId() {
        return campaignId;
    }

    public String getType() {
        return type;
    }

    /**
     * Never null for messages built by fromJSON, since the first constructor supplies a default.
     */
    public String getBgColor() {
        return bgColor;
    }

    public String getOverlayColor() {
        return overlayColor;
    }

    @Nullable
    public String getHtml() {
        return html;
    }

    @Nullable
    public String getPosition() {
        return position;
    }

    @Nullable
    public String getIdentifierType() {
        return identifierType;
    }


    @Override
    public String toString() {
        return "{" +
                "campaignId='" + campaignId + '\'' +
                ", type='" + type + '\'' +
                ", position='" + position + '\'' +
                ", identifierType='" + identifierType + '\'' +
                ", html='" + html + '\'' +
                ", bgColor='" + bgColor + '\'' +
                ", overlayColor='" + overlayColor + '\'' +
                ", blackColor='" + blackColor + '\'' +
                ", whiteColor='" + whiteColor + '\'' +
                ", startDateTime=" + startDateTime +
                ", endDateTime=" + endDateTime +
                ", extAttr=" + extAttr +
                ", growthEventParam=" + growthEventParam +
                ", triggers=" + triggers +
                '}';
    }

}
