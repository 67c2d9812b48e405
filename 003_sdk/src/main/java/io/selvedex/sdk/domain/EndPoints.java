/*
 * Keeps the SDK's server URLs in mutable static fields and lets changeEndPoint switch them by
 * server type and region. Each field starts with the live values for the non-ap1 hosts. The
 * derived URLs are built by string concatenation when the class loads. Because concatenation
 * copies the host text at that moment, changing a host alone would not update them. That is why
 * changeEndPoint rebuilds every derived URL after picking hosts. Call it before any code reads the
 * URLs, because earlier reads keep the old strings. The %s slots are left in the strings for
 * callers to fill.
 */
package io.selvedex.sdk.domain;

import io.selvedex.sdk.component.AbxLog;

import java.util.Arrays;
import java.util.List;

public final class EndPoints {

    // DEFINITIONS
    public final static List<String> reservedUserKeys = Arrays.asList("age", "gender", "user_id", "user_id_hash");
    public final static List<String> reservedKakaoKeys = Arrays.asList("kakao_id");

    public static String configUrl = "https://static.sdkcloud.example/prod/sdk.config/%s/config.json";

    public static String iamCampaignsUrl = "https://iam-api.gf.sdkcloud.example/api/v1/inappmessage/campaigns/get";

    // COLLECT
    public static String eventHost = "https://ap2.event.eventcloud.example";
    public static String deferredDeeplinkUrl = eventHost + "/api/v6/deferred-deeplink/%s";
    public static String bulkEventUrl = eventHost + "/api/v6/event/bulk/%s";
    public static String singleEventUrl = eventHost + "/api/v4/event/single/%s";
    public static String drworksUrl = eventHost + "/api/v6/drworks/%s";

    //GDPR
    public static String gdprHost = "https://gdpr.sdkcloud.example";
    public static String gdprRequestUrl = gdprHost + "/api/opengdpr_requests";

    //ActionHistory
    public static String webApiHost = "https://web-api.ap2.gf.eventcloud.example";

    public static String actionHistoryListUrl = webApiHost + "/api/v6/ActionHistory/List";

    // ActionHistory by deviceId, userId
    public static String actionHistoryDeviceUrl = webApiHost + "/api/v6/actionhistory/%s/device/%s";
    /**
     * Both patterns take two %s slots, the first before the device or user segment and the second
     * after it.
     */
    public static String actionHistoryUserUrl = webApiHost + "/api/v6/actionhistory/%s/user/%s";

    public static void changeEndPoint(int serverType, String region) {
        // Only the exact string "ap1" selects the ap1 hosts. Null or any other region falls to the
        // other hosts, and calling equals on the literal means a null region does not throw.
        boolean isSeoul = "ap1".equals(region);

        // Type 1 picks the dev and QA hosts and is the only branch that switches configUrl to the
        // dev path. Type 2 picks the stage event host but the same IAM, data-deletion and web API
        // hosts as live. Any other value, including 0 or a negative number, takes the live branch.
        if (serverType == 1) {
            EndPoints.eventHost = isSeoul ? "https://ap1.event-qa.eventcloud.example" : "https://ap2.event-qa.eventcloud.example";
            EndPoints.iamCampaignsUrl = isSeoul ? "http://iam-api-dev.ap1.gf.eventcloud.example/api/v1/inappmessage/campaigns/get" : "http://iam-api-dev.gf.sdkcloud.example/api/v1/inappmessage/campaigns/get";
            EndPoints.gdprHost = isSeoul ? "https://gdpr-qa.eventcloud.example" : "https://gdpr-qa.sdkcloud.example";
            EndPoints.webApiHost = isSeoul ? "https://web-api-dev.ap1.gf.eventcloud.example" : "https://web-api-dev.ap2.gf.eventcloud.example";

            // The config URL does not depend on region in any branch; only the server type chooses
            // between the dev and prod paths.
            EndPoints.configUrl = "https://static.sdkcloud.example/dev/sdk.config/%s/config.json";
            AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_DEV_SERVER" + (isSeoul ? "_SEOUL" : ""), true);
        } else if (serverType == 2) {
            // STAGE SERVER
            EndPoints.eventHost = isSeoul ? "https://ap1.event-stage.eventcloud.example" : "https://ap2.event-stage.eventcloud.example";
            EndPoints.iamCampaignsUrl = isSeoul ? "https://iam-api.ap1.gf.eventcloud.example/api/v1/inappmessage/campaigns/get" : "https://iam-api.gf.sdkcloud.example/api/v1/inappmessage/campaigns/get";
            EndPoints.gdprHost = isSeoul ? "https://gdpr.eventcloud.example" : "https://gdpr.sdkcloud.example";
            EndPoints.webApiHost = isSeoul ? "https://web-api.ap1.gf.eventcloud.example" : "https://web-api.ap2.gf.eventcloud.example";
            EndPoints.configUrl = "https://static.sdkcloud.example/prod/sdk.config/%s/config.json";
            AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_STAGE_SERVER" + (isSeoul ? "_SEOUL" : ""), true);
        } else {
            // LIVE SERVER
            EndPoints.eventHost = isSeoul ? "https://ap1.event.eventcloud.example" : "https://ap2.event.eventcloud.example";
            EndPoints.iamCampaignsUrl = isSeoul ? "https://iam-api.ap1.gf.eventcloud.example/api/v1/inappmessage/campaigns/get" : "https://iam-api.gf.sdkcloud.example/api/v1/inappmessage/campaigns/get";
            EndPoints.gdprHost = isSeoul ? "https://gdpr.eventcloud.example" : "https://gdpr.sdkcloud.example";
            EndPoints.webApiHost = isSeoul ? "https://web-api.ap1.gf.eventcloud.example" : "https://web-api.ap2.gf.eventcloud.example";
            EndPoints.configUrl = "https://static.sdkcloud.example/prod/sdk.config/%s/config.json";
            // The live branch logs only for ap1, because live with any other region sets every
            // host back to the same values the fields started with.
            if(isSeoul){
                AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_LIVE_SERVER_SEOUL", true);
            }
        }

        // Rebuilding is needed because these fields were concatenated from the old hosts. For
        // example, after changeEndPoint(1, "ap1"), bulkEventUrl becomes the ap1 QA event host plus
        // the bulk path. Without this step it would still point at the starting live host.
        EndPoints.gdprRequestUrl = gdprHost + "/api/opengdpr_requests";
        EndPoints.bulkEventUrl = eventHost + "/api/v6/event/bulk/%s";
        EndPoints.singleEventUrl = eventHost + "/api/v4/event/single/%s";
        EndPoints.deferredDeeplinkUrl = eventHost + "/api/v6/deferred-deeplink/%s";
        EndPoints.drworksUrl = eventHost + "/api/v6/drworks/%s";

        // WebAPi endpoints
        EndPoints.actionHistoryListUrl = webApiHost + "/api/v6/ActionHistory/List";
        EndPoints.actionHistoryDeviceUrl = webApiHost + "/api/v6/actionhistory/%s/device/%s";
        EndPoints.actionHistoryUserUrl = webApiHost + "/api/v6/actionhistory/%s/user/%s";
    }

}
