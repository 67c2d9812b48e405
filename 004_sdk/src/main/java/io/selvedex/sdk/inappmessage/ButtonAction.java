/*
 * Maps each in-app message button action to the string the message carries, which is exposed
 * through value.
 */
package io.selvedex.sdk.inappmessage;

/**
 * Button actions of an in-app message. Values are matched case-sensitively against the message's
 * action strings.
 */
public enum ButtonAction {
     CLOSE("close")
    ,DEEPLINK_AND_CLOSE("deeplink_and_close")
    ,WEBLINK("weblink")
    ,WEBLINK_AND_CLOSE("weblink_and_close")
    ,DONT_SHOW_ME_TODAY_AND_CLOSE("dont_show_me_today_and_close");
    /**
     * The exact string compared against a message's action text.
     */
    public final String value;

    ButtonAction(String value) {
        this.value = value;
    }
}
