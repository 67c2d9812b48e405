/*
 * Holds the server URLs the SDK calls as mutable static strings, most of them templates with one
 * %s slot to fill. The static block builds them from the live hosts. setServer and useStageServer
 * each rebuild the whole set from a new host pair, so whichever is called last decides the
 * targets, and servers must be switched before any URL is read.
 */
package io.selvedex.sdk.domain;

import io.selvedex.sdk.component.AbxLog;

import java.util.Arrays;
import java.util.List;

public final class Endpoints {
    /**
     * User property keys treated as reserved. Both lists come from Arrays.asList, so add or remove
     * throws UnsupportedOperationException.
     */
    public static final List<String> reservedUserKeys =
            Arrays.asList("age", "gender", "user_id", "user_id_hash");
    public static final List<String> kakaoUserKeys =
            Arrays.asList("kakao_id");
    public static String eventHost;
    public static String deferredDeeplinkUrl;
    public static String gdprUrl;
    public static String singleEventUrl;
    public static String bulkEventUrl;
    public static String staticConfigUrl;
    public static String userUrl;
    public static String drworksUrl;
    /**
     * These private hosts only feed the derived URLs; changing one has no effect until a rebuild
     * path reassigns every URL.
     */
    private static String apiHost = "https://event.analytics-vendor.example";
    private static String gdprHost = "https://gdpr.analytics-vendor.example";

    static {
        Endpoints.gdprUrl = gdprHost + "/api/opengdpr_requests";
        Endpoints.staticConfigUrl = "https://static.analytics-vendor.example/prod/sdk.config/%s/config.json";
        // eventHost is a plain copy of apiHost with no path appended.
        Endpoints.eventHost = new StringBuilder().append(apiHost).toString();
        Endpoints.deferredDeeplinkUrl = apiHost + "/api/v5/deferred-deeplink/%s";
        Endpoints.userUrl = apiHost + "/api/v4/users/%s";
        Endpoints.bulkEventUrl = apiHost + "/api/v5/event/bulk/%s";
        Endpoints.singleEventUrl = apiHost + "/api/v4/event/single/%s";
        Endpoints.drworksUrl = apiHost + "/api/v5/drworks/%s";
    }

    /**
     * true selects the qa hosts and the dev config path, false the live hosts and the prod path.
     * Each call rewrites all eight public URL fields, so false also undoes an earlier stage
     * switch.
     */
    public static void setServer(final boolean balancer) {
        Endpoints.apiHost = (balancer ? "https://event-qa.analytics-vendor.example" : "https://event.analytics-vendor.example");
        Endpoints.gdprHost = (balancer ? "https://gdpr-qa.analytics-vendor.example" : "https://gdpr.analytics-vendor.example");
        Endpoints.gdprUrl = gdprHost + "/api/opengdpr_requests";
        Endpoints.singleEventUrl = apiHost + "/api/v4/event/single/%s";
        Endpoints.bulkEventUrl = apiHost + "/api/v5/event/bulk/%s";
        Endpoints.userUrl = apiHost + "/api/v4/users/%s";
        Endpoints.deferredDeeplinkUrl = apiHost + "/api/v5/deferred-deeplink/%s";
        Endpoints.eventHost = new StringBuilder().append(apiHost).toString();
        Endpoints.staticConfigUrl = (balancer ? "https://static.analytics-vendor.example/dev/sdk.config/%s/config.json" : "https://static.analytics-vendor.example/prod/sdk.config/%s/config.json");
        Endpoints.drworksUrl = apiHost + "/api/v5/drworks/%s";
        if (balancer) {
            AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_DEV_SERVER", true);
        }
    }

    /**
     * false is a no-op that leaves earlier settings in place. true moves only the event host to
     * stage, while the gdpr host stays live and the config stays on the prod path.
     */
    public static void useStageServer(final boolean balancer) {
        if (!balancer) {
            return;
        }

        Endpoints.apiHost = "https://event-stage.analytics-vendor.example";
        Endpoints.gdprHost = "https://gdpr.analytics-vendor.example";
        Endpoints.gdprUrl = gdprHost + "/api/opengdpr_requests";
        Endpoints.singleEventUrl = apiHost + "/api/v4/event/single/%s";
        Endpoints.bulkEventUrl = apiHost + "/api/v5/event/bulk/%s";
        Endpoints.userUrl = apiHost + "/api/v4/users/%s";
        Endpoints.deferredDeeplinkUrl = apiHost + "/api/v5/deferred-deeplink/%s";
        Endpoints.eventHost = new StringBuilder().append(apiHost).toString();
        Endpoints.staticConfigUrl = "https://static.analytics-vendor.example/prod/sdk.config/%s/config.json";
        Endpoints.drworksUrl = apiHost + "/api/v5/drworks/%s";
        AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_STAGE_SERVER", true);
    }

}
