/*
 * Holds one in-app message campaign for display. The constructor takes raw strings, mostly JSON
 * text and color codes, and parses them once into JSON objects, text fields and colors with
 * defaults. The getters then read the parsed action, buttons and external-attribute JSON and
 * return null or a default color instead of throwing. setAction can replace the action JSON later,
 * and the action getters read whatever it leaves.
 */
package io.selvedex.sdk.inappmessage;

import android.graphics.Bitmap;

import io.selvedex.sdk.component.AbxLog;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InAppMessage {
    final String campaignId;
    final String html;
    final String closeButtonBgColor;
    final String closeButtonColor;
    /**
     * Default for the title, body, close-button, button text and button border colors when no
     * value is given or a lookup fails.
     */
    private final String defaultTextColor = "#000000";
    private final String defaultBgColor = "#FFFFFF";
    final String title;
    final String titleColor;
    final String body;
    final String bodyColor;
    final String align;
    final String backgroundColor;
    final String overlayColor;
    final JSONObject externalAttributes;
    final int buttonCount;
    public final String layout;
    String type;
    Boolean portraitAvailable;
    Boolean landscapeAvailable;
    Bitmap portraitImage;
    Bitmap landscapeImage;
    String externalAttr;
    /**
     * Not final because setAction replaces it. It is null when the constructor got a null action
     * or setAction got unparsable text.
     */
    private JSONObject action;
    private final JSONArray buttons;

    public InAppMessage(String campaignId, String layout,String html, Bitmap portraitImage, String externalAttr,
                        Boolean portraitAvailable, Bitmap landscapeImage,String type,
                        Boolean landscapeAvailable, String action, String backgoundColor,
                        String overlayColor, String contents, String buttons,
                        String closeButtonBgColor, String closeButtonColor, String externalAttributes) {
        this.campaignId = campaignId;
        this.layout = layout;
        this.html = html;
        this.portraitImage = portraitImage;
        this.externalAttr = externalAttr;
        this.portraitAvailable = portraitAvailable;
        this.landscapeImage = landscapeImage;
        this.type = type;
        this.landscapeAvailable = landscapeAvailable;
        // Only the literal text "null" is swapped for a default here and on the next line, so a
        // Java null is stored as is. The close-button colors below check for both.
        this.backgroundColor = "null".equals(backgoundColor) ? defaultBgColor : backgoundColor;
        this.overlayColor = "null".equals(overlayColor) ? "#EEEEEEEE" : overlayColor;
        this.closeButtonBgColor = (closeButtonBgColor == null || "null".equals(closeButtonBgColor)) ? defaultBgColor : closeButtonBgColor;
        this.closeButtonColor = (closeButtonColor == null || "null".equals(closeButtonColor)) ? defaultTextColor : closeButtonColor;


        // Locals start at their defaults so the fields keep them when contents is null or parsing
        // stops partway.
        String title = "";
        String titleColor = defaultTextColor;
        String body = "";
        String bodyColor = defaultTextColor;
        String align = InAppMessageContract.Alignment.CENTER.value;
        JSONObject externalAttributesJson;
        JSONArray buttonsJson;
        int buttonCount;
        JSONObject actionJson;
        // Parsing runs in order: external attributes, buttons, contents, action. A JSONException
        // at any step, including a missing key in contents, jumps to the catch, so the later steps
        // never run.
        try {
            externalAttributesJson =  (externalAttributes != null) ? new JSONObject(externalAttributes) : null;
            buttonsJson =  (buttons != null) ? new JSONArray(buttons) : null;
            buttonCount = buttonsJson == null ? 0 : buttonsJson.length();
            JSONObject contentsJson = (contents == null) ? null : new JSONObject(contents);
            // getString throws on a missing key, so all five keys are required. For contents with
            // a title but no title_color, title keeps the parsed text and the other four keep
            // their defaults.
            if(contents != null) {
                title = contentsJson.getString("title");
                titleColor = contentsJson.getString("title_color");
                body = contentsJson.getString("body");
                bodyColor = contentsJson.getString("body_color");
                align = contentsJson.getString("align");
            }
            actionJson = (action == null) ? null : new JSONObject(action);
        } catch (JSONException jsonException) {
            AbxLog.e("JsonError while construct inAppMessage" + Arrays.toString(jsonException.getStackTrace()), true);
            // On failure every JSON field is reset to an empty value rather than null, so
            // getActionId and its siblings return an empty string, not null.
            externalAttributesJson = new JSONObject();
            buttonsJson = new JSONArray();
            buttonCount = 0;
            actionJson = new JSONObject();
        }
        this.externalAttributes = externalAttributesJson;
        this.buttons = buttonsJson;
        this.buttonCount = buttonCount;
        this.title = title;
        this.titleColor = titleColor;
        this.body = body;
        this.bodyColor = bodyColor;
        this.align = align;
        this.action = actionJson;


    }

    /**
     * Maps a null flag to false.
     */
    public boolean isPortraitAvailable() {
        return (this.portraitAvailable == null) ? false : this.portraitAvailable;
    }

    public boolean isLandscapeAvailable() {
        return (this.landscapeAvailable == null) ? false : this.landscapeAvailable;
    }

    /**
     * optString returns an empty string when the key is absent. Null comes back only when action
     * itself is null, through the caught NullPointerException, and the same holds for the next two
     * getters.
     */
    public String getActionId() {
        try {
            return action.optString("action_id");
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String getActionType() {
        try {
            return action.optString("action_type");
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String getActionArg() {
        try {
            return action.optString("action_arg");
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * getJSONObject(position) throws JSONException for an index outside 0 to buttonCount-1 or for
     * a non-object entry. A null buttons array, from a null input, throws NullPointerException.
     * Both cases return null here and in the button action getters.
     */
    public String getButtonText(final int position){
        try {
            return buttons.getJSONObject(position).getString("text");
        } catch (JSONException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Reads from the click_action object nested in the button at position, so a missing
     * click_action or missing key also returns null.
     */
    public String getButtonActionId(final int position){
        try {
            return buttons.getJSONObject(position).getJSONObject("click_action")
                    .getString("action_id");

        } catch (JSONException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String getButtonActionType(final int position){
        try {
            return buttons.getJSONObject(position).getJSONObject("click_action")
                    .getString("action_type");

        } catch (JSONException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String getButtonActionArg(final int position){
        try {
            return buttons.getJSONObject(position).getJSONObject("click_action")
                    .getString("action_arg");

        } catch (JSONException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Unlike the text and action getters, the color getters fall back to a default. For example,
     * position 5 with only two buttons returns defaultTextColor.
     */
    public String getButtonTextColor(final int position){
        try {
            return buttons.getJSONObject(position).getString("text_color");
        } catch (JSONException e) {
            return defaultTextColor;
        } catch (NullPointerException e) {
            return defaultTextColor;
        }
    }

    public String getButtonBgColor(final int position){
        try {
            return buttons.getJSONObject(position).getString("bg_color");
        } catch (JSONException e) {
            return defaultBgColor;
        } catch (NullPointerException e) {
            return defaultBgColor;
        }
    }

    /**
     * The border falls back to the text color, not the background color.
     */
    public String getButtonBorderColor(final int position){
        try {
            return buttons.getJSONObject(position).getString("border_color");
        } catch (JSONException e) {
            return defaultTextColor;
        } catch (NullPointerException e) {
            return defaultTextColor;
        }
    }

    /**
     * Reads click_action from the external attributes, not from the action JSON or a button. A
     * null externalAttributes or a missing key returns null.
     */
    public String getClickActionId() {
        try {
            return externalAttributes.getJSONObject("click_action")
                    .getString("action_id");

        } catch (JSONException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String getClickActionType(){
        try {
            return externalAttributes.getJSONObject("click_action")
                    .getString("action_type");

        } catch (JSONException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String getClickActionArg(){
        try {
            return externalAttributes.getJSONObject("click_action")
                    .getString("action_arg");

        } catch (JSONException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Replaces the whole action. Unparsable text sets it to null, which makes the action getters
     * return null instead of an empty string.
     */
    public void setAction(String action) {
        try {
            this.action = new JSONObject(action);
        } catch (JSONException e) {
            this.action = null;
        }
    }
}
