/*
 * Defines shared constants for the SDK: a log tag, a key-length limit, a notification channel ID,
 * and the key names used for fields in remote push data. Campaign-tracking keys carry an "abx:gf:"
 * prefix, while display and option keys are plain words. The class has only static fields and
 * cannot be instantiated.
 */
package io.selvedex.sdk.domain;

public class ABXConstants {

    public static final String LOGTAG = "abxrm";

    /**
     * Plain int limit of 50; the only code in this file that checks against it is none, so callers
     * enforce it.
     */
    public static final int MAX_KEY_LENGTH = 50;

    public static final String PUSH_NOTIFICATION_CHANNEL_ID = "com.igaworks.v2.core.pushservice";

    // push
    public static final String PUSH_REMOTE_FCM_KEY = "abx:gf:fcm";
    public static final String PUSH_REMOTE_KEY_DEEPLINKJSON = "deep_link_json";
    public static final String PUSH_REMOTE_KEY_DEEPLINKURL = "deep_link_url";
    public static final String PUSH_REMOTE_KEY_ALERT = "alert";
    public static final String PUSH_REMOTE_KEY_CUSTOM_ALERT = "custom_alert";
    public static final String PUSH_REMOTE_KEY_TITLE = "title";
    public static final String PUSH_REMOTE_KEY_BODY = "body";
    public static final String PUSH_REMOTE_KEY_SUMMARY_TEXT = "summary_text";
    public static final String PUSH_REMOTE_KEY_BIG_TITLE = "big_text_title";
    public static final String PUSH_REMOTE_KEY_BIG_BODY = "big_text_body";
    /**
     * These four keys share the "abx:gf:" prefix with the FCM key above, unlike the unprefixed
     * display keys such as title and body.
     */
    public static final String PUSH_REMOTE_KEY_CAMPAIGN_ID = "abx:gf:campaign_id";
    public static final String PUSH_REMOTE_KEY_CYCLE_TIME = "abx:gf:cycle_time";
    public static final String PUSH_REMOTE_KEY_STEP_ID = "abx:gf:step_id";
    public static final String PUSH_REMOTE_KEY_CAMPAIGN_REVISION_NO = "abx:gf:campaign_revision_no";
    public static final String PUSH_REMOTE_KEY_NOTIFICATION_ID = "notification_id";
    public static final String PUSH_REMOTE_KEY_PUSH_IMAGE = "img";
    public static final String PUSH_REMOTE_KEY_PUSH_LARGE_ICON = "large_icon";
    /**
     * Refer to the key by its string value, gen_while_run, which differs from the constant's name.
     */
    public static final String PUSH_REMOTE_KEY_PUSH_ALWAYS_SHOWN = "gen_while_run";
    public static final String PUSH_REMOTE_KEY_PUSH_GEN_SOUND = "gen_sound";
    public static final String PUSH_REMOTE_KEY_PUSH_GEN_VIBE = "gen_vibe";
    public static final String PUSH_REMOTE_KEY_PUSH_BUTTONS = "buttons";
    /**
     * The single-button keys are separate strings from the plural buttons key, so a lookup by one
     * does not match the others.
     */
    public static final String PUSH_REMOTE_KEY_PUSH_BUTTON1 = "button1";
    public static final String PUSH_REMOTE_KEY_PUSH_BUTTON2 = "button2";
    /**
     * This key has no KEY infix in its name but is used the same way, as a string constant.
     */
    public static final String PUSH_REMOTE_DATA = "remote_push_data";

    /**
     * The private constructor leaves the static fields as the only way to use the class.
     */
    private ABXConstants() {
    }

}
