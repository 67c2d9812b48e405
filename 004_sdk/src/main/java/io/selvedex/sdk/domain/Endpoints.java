/*
 * Holds the mutable URLs that each ApiRequest reads from getUrl, together with lists of reserved
 * key names. Most event URLs are built from a private base host, and setEnvironment and
 * setStageEnvironment rebuild them when the target server changes. Because the fields are static
 * and read at call time, a switch affects every request whose URL is fetched afterwards, including
 * requests created earlier.
 */
package io.selvedex.sdk.domain;

import io.selvedex.sdk.component.AbxLog;

import java.util.Arrays;
import java.util.List;

public final class Endpoints {
    public static final List<String> reservedKeys = Arrays.asList("age", "gender", "user_id", "user_id_hash");
    public static final List<String> kakaoReservedKeys = Arrays.asList("kakao_id");

    // Live environment
    public static String configUrl = "https://assets.tracker.example/prod/sdk.config/%s/config.json";
    public static String iamCampaignUrl = "https://messages.tracker.example/api/v1/inappmessage/campaigns/get";
    /**
     * eventBaseUrl must stay declared above the fields that concatenate it, since a static
     * initializer cannot read a field declared below it by its simple name.
     */
    private static String eventBaseUrl = "https://collect.tracker.example";
    public static String deferredDeeplinkUrl = eventBaseUrl + "/api/v6/deferred-deeplink/%s";
    public static String bulkEventUrl = eventBaseUrl + "/api/v6/event/bulk/%s";
    public static String singleEventUrl = eventBaseUrl + "/api/v4/event/single/%s";
    public static String drworksUrl = eventBaseUrl + "/api/v6/drworks/%s";
    private static String gdprBaseUrl = "https://privacy.tracker.example";
    public static String gdprRequestUrl = gdprBaseUrl + "/api/opengdpr_requests";

    /**
     * Rebuilds every URL from scratch, so a later call with false restores all live values; true
     * switches the hosts and changes the config path segment from prod to dev.
     */
    public static void setEnvironment(boolean isQAServer) {
        eventBaseUrl = isQAServer ? "https://collect-test.tracker.example" : "https://collect.tracker.example";
        gdprBaseUrl = isQAServer ? "https://privacy-test.tracker.example" : "https://privacy.tracker.example";
        gdprRequestUrl = gdprBaseUrl + "/api/opengdpr_requests";
        singleEventUrl = eventBaseUrl + "/api/v4/event/single/%s";
        bulkEventUrl = eventBaseUrl + "/api/v6/event/bulk/%s";
        deferredDeeplinkUrl = eventBaseUrl + "/api/v6/deferred-deeplink/%s";
        configUrl = isQAServer ?
                "https://assets.tracker.example/dev/sdk.config/%s/config.json" :
                "https://assets.tracker.example/prod/sdk.config/%s/config.json";
        iamCampaignUrl = isQAServer ?
                "http://messages-test.tracker.example/api/v1/inappmessage/campaigns/get" :
                "https://messages.tracker.example/api/v1/inappmessage/campaigns/get";
        drworksUrl = eventBaseUrl + "/api/v6/drworks/%s";
        if (isQAServer) {
            AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_DEV_SERVER", true);
        }
    }

    /**
     * Acts only when true: false changes nothing, so the method cannot undo itself, and a later
     * setEnvironment call overwrites the stage hosts. The privacy, config and in-app message URLs
     * keep their live values.
     */
    public static void setStageEnvironment(boolean isStageServer) {
        if (isStageServer) {
            eventBaseUrl = "https://collect-preprod.tracker.example";
            gdprBaseUrl = "https://privacy.tracker.example";
            gdprRequestUrl = gdprBaseUrl + "/api/opengdpr_requests";
            singleEventUrl = eventBaseUrl + "/api/v4/event/single/%s";
            bulkEventUrl = eventBaseUrl + "/api/v6/event/bulk/%s";
            deferredDeeplinkUrl = eventBaseUrl + "/api/v6/deferred-deeplink/%s";
            configUrl = "https://assets.tracker.example/prod/sdk.config/%s/config.json";
            iamCampaignUrl = "https://messages.tracker.example/api/v1/inappmessage/campaigns/get";
            drworksUrl = eventBaseUrl + "/api/v6/drworks/%s";
            AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_STAGE_SERVER", true);
        }
    }
}
