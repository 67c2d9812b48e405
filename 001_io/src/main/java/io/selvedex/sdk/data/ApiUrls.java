/*
 * Holds the server hosts, the URLs derived from them, and the request URLs that the request models
 * read, all as mutable static strings. Static fields are initialized in textual order, so each
 * derived URL is built from the host values above it, and the static block then copies the results
 * into the request URLs. Because those are plain copies, changing a host later has no effect until
 * the derived URLs are rebuilt and applyRequestUrls runs again.
 */
package io.selvedex.sdk.data;

import java.util.Arrays;
import java.util.List;

/**
 * The URLs of the SDK's servers and the reserved user property keys. The hosts start as the live
 * set (region other than ap1); PushBridge.applyServerEndpoints rewrites them from the manifest's
 * server mode and region and then calls applyRequestUrls, so every request model reads URLs built
 * on the chosen hosts. Templates with %s are filled in by the callers (app key first).
 */
public final class ApiUrls {
    /**
     * Used to build eventApiBaseUrl and through it SESSION_EVENT; the derived event URLs write the
     * same path out literally.
     */
    public static final String API_PATH_SUFFIX = "/api/v6";

    /**
     * Property keys sent as they are ("abx:" already in the key), keys that get the "abx:" prefix,
     * and the "abxwalterci_" CI keys that get the "abx:" prefix; every other key gets "c:".
     */
    public static final List<String> primaryKeys = Arrays.asList("abx:age", "abx:gender", "abx:user_id", "abx:user_id_hash");
    /**
     * Matches primaryKeys entry by entry, without the prefix. Arrays.asList gives fixed-size
     * lists: entries can be replaced, but add or remove throws.
     */
    public static final List<String> secondaryKeys = Arrays.asList("age", "gender", "user_id", "user_id_hash");
    public static final List<String> walterKeys = Arrays.asList("kakao_id");

    // Hosts and their fixed URLs (live set).
    public static String eventBaseUrl = "https://ap2.event.analytics.example";
    /**
     * Computed once from eventBaseUrl when the class loads. Rewriting eventBaseUrl alone leaves
     * this value, and SESSION_EVENT built from it, on the old host.
     */
    public static String eventApiBaseUrl = eventBaseUrl + API_PATH_SUFFIX;
    public static String gdprBaseUrl = "https://gdpr.tracker.example";
    public static String webApiBaseUrl = "https://web-api.ap2.gf.analytics.example";
    public static String iamCampaignUrl = "https://iam-api.gf.tracker.example/api/v7/inappmessage/campaigns/get";
    public static String sdkConfigUrl = "https://static.tracker.example/prod/sdk.config/%s/config.json";
    public static String profileUrl = "https://ap2.sdk.analytics.example/api/v1/users/profile";
    public static String profileUpdateUrl = "https://ap2.sdk.analytics.example/api/v1/users/profile/update";
    public static String ciUpdateUrl = "https://ap2.sdk.analytics.example/api/v1/users/ci/update";

    // URLs derived from the hosts; applyServerEndpoints rebuilds them the same way.
    public static String gdprRequestUrl = gdprBaseUrl + "/api/opengdpr_requests";
    public static String eventBulkUrl = eventBaseUrl + "/api/v6/event/bulk/%s";
    public static String deferredDeeplinkUrl = eventBaseUrl + "/api/v6/deferred-deeplink2/%s";
    public static String drworksUrl = eventBaseUrl + "/api/v6/drworks/%s";
    public static String actionHistoryListUrl = webApiBaseUrl + "/api/v6/ActionHistory/List";
    /**
     * The device and user action history URLs take two values; the deferred deeplink, drworks and
     * attribution URLs each take one.
     */
    public static String actionHistoryDeviceUrl = webApiBaseUrl + "/api/v6/actionhistory/%s/device/%s";
    public static String actionHistoryUserUrl = webApiBaseUrl + "/api/v6/actionhistory/%s/user/%s";
    public static String attributionUrl = eventBaseUrl + "/api/v1/attribution/%s";

    // The URL each request model and client reads, set by applyRequestUrls.
    public static String APP_CONFIG_URL;
    public static String appUrl;
    public static String EVENT_BATCH;
    public static String EVENT_SYNC;
    public static String SESSION_EVENT;
    public static String DATA_REQUEST;
    public static String ERASURE;
    public static String EVENT_LIST;
    public static String ADID_ACTION_HISTORY_URL;
    public static String USER_ID_ACTION_HISTORY_URL;
    public static String IN_APP_MESSAGE;
    public static String APP_PROPERTY;
    public static String SUBSCRIPTION_PROPERTIES;
    public static String USER_CI_PROPERTIES;

    static {
        // Runs after every field above has its initial value, so the request URLs point at the
        // live hosts even if applyRequestUrls is never called again.
        applyRequestUrls();
    }

    /**
     * Never instantiated; everything here is static.
     */
    private ApiUrls() {
    }

    /**
     * Points every request URL at the current hosts. appUrl is the remote config URL, which the
     * HTTP client opens with a shorter connect timeout; SESSION_EVENT asks the event server for
     * the DFN id.
     */
    public static void applyRequestUrls() {
        // Copies references at the moment of the call. For example, if eventBulkUrl is rebuilt
        // afterwards, EVENT_BATCH keeps the old string until this runs again.
        APP_CONFIG_URL = sdkConfigUrl;
        appUrl = sdkConfigUrl;
        EVENT_BATCH = eventBulkUrl;
        EVENT_SYNC = deferredDeeplinkUrl;
        // The only request URL put together here rather than copied, so eventApiBaseUrl must
        // already be current.
        SESSION_EVENT = eventApiBaseUrl + "/dfn-id";
        DATA_REQUEST = drworksUrl;
        ERASURE = gdprRequestUrl;
        EVENT_LIST = actionHistoryListUrl;
        ADID_ACTION_HISTORY_URL = actionHistoryDeviceUrl;
        USER_ID_ACTION_HISTORY_URL = actionHistoryUserUrl;
        IN_APP_MESSAGE = iamCampaignUrl;
        APP_PROPERTY = profileUrl;
        SUBSCRIPTION_PROPERTIES = profileUpdateUrl;
        USER_CI_PROPERTIES = ciUpdateUrl;
    }
}
