/*
 * Holds string keys for the fields of a remote push payload and for growth-campaign event
 * parameters, plus a log tag. ActionContent reads and writes its notification id, text, image and
 * deep-link fields under these push keys, and DfnGrowthEventParam writes the four growth keys.
 */
package io.selvedex.sdk.domain;

public class ABXConstants {

    public static final String LOGTAG = "abxrm";

    /**
     * SelveDexRM remote push 와 관련된 추가 정보 key 들
     */
    // FCM Service
    public static final String PUSH_REMOTE_FCM_KEY = "abx:gf:fcm";
    // Uninstall Tracking
    public static final String PUSH_REMOTE_UNINSTALL_TRACKING_KEY = "dfn-uninstall-tracking";
    //deeplink
    public static final String PUSH_REMOTE_KEY_DEEPLINKJSON = "deep_link_json";
    /**
     * ActionContent reads the deep-link JSON key as an object and this URL key as a string.
     */
    public static final String PUSH_REMOTE_KEY_DEEPLINKURL = "deep_link_url";
    //push contents
    public static final String PUSH_REMOTE_KEY_ALERT = "alert";
    public static final String PUSH_REMOTE_KEY_CUSTOM_ALERT = "custom_alert";
    public static final String PUSH_REMOTE_KEY_TITLE = "title";
    public static final String PUSH_REMOTE_KEY_BODY = "body";
    public static final String PUSH_REMOTE_KEY_SUMMARY_TEXT = "summary_text";
    public static final String PUSH_REMOTE_KEY_BIG_TITLE = "big_text_title";
    public static final String PUSH_REMOTE_KEY_BIG_BODY = "big_text_body";
    public static final String PUSH_REMOTE_KEY_NOTIFICATION_ID = "notification_id";
    // push resources
    public static final String PUSH_REMOTE_KEY_PUSH_IMAGE = "img";
    /**
     * Same text as CompatConstants.PUSH_PROP_LARGE_ICON.
     */
    public static final String PUSH_REMOTE_KEY_PUSH_LARGE_ICON = "large_icon";
    // push settings
    public static final String PUSH_REMOTE_KEY_PUSH_ALWAYS_SHOWN = "gen_while_run";
    public static final String PUSH_REMOTE_KEY_PUSH_GEN_SOUND = "gen_sound";
    public static final String PUSH_REMOTE_KEY_PUSH_GEN_VIBE = "gen_vibe";

    /**
     * Colon-separated keys used in DfnGrowthEventParam output; its input uses underscore names
     * instead, such as abx_gf_campaign_id.
     */
    public static final String GROWTH_EVENT_KEY_CAMPAIGN_ID = "abx:gf:campaign_id";
    public static final String GROWTH_EVENT_KEY_CYCLE_TIME = "abx:gf:cycle_time";
    public static final String GROWTH_EVENT_KEY_STEP_ID = "abx:gf:step_id";
    public static final String GROWTH_EVENT_KEY_CAMPAIGN_REVISION_NO = "abx:gf:campaign_revision_no";
}
