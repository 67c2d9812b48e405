/*
 * Fetches the app's remote configuration as JSON, turns each recognised field into a value,
 * persists it in a DataRegistry, and exposes the result through public fields that the rest of the
 * SDK reads. Most numeric and flag fields arrive as strings that lookupCode maps through
 * HashIndexTable; the blocked list, the ip/port string and the sampling object are read directly.
 * requestAppConfig only writes to the registry and a few fields. loadSettings, run by the
 * constructor and again after each successful response, rebuilds every field from the registry and
 * applies defaults. isEventBlocked checks event names against the blocked list that loadSettings
 * restores.
 */
package io.selvedex.sdk.config;

import android.content.Context;

import io.selvedex.sdk.data.ApiUrls;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.Result2;
import io.selvedex.sdk.helper.MiscUtils;
import io.selvedex.sdk.network.Request;
import io.selvedex.sdk.network.RequestSender;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static io.selvedex.sdk.param.DataKey.*;

public class S3ConfigHandler {
    public Request requestFactory;
    public DataRegistry settingStore;
    /**
     * Entries are "type:name" strings such as "custom:purchase"; null when nothing is stored, and
     * isEventBlocked treats null and empty alike.
     */
    public JSONArray blockedEventList;
    /**
     * Upper bound for property keys; 100 whenever no value is stored.
     */
    public int propertyMaxSize = 100;
    public boolean selvedexPause;
    /**
     * When true, loadSettings also forces selvedexPause to true.
     */
    public boolean selvedexAllStop;
    /**
     * Default string is 17 characters, the only length requestAppConfig accepts from the server.
     */
    public String skIpPort = "12700000000104200";
    public int skPingVersion = 1;
    /**
     * The constructor's loadSettings replaces this with milliseconds (300000 by default), so 300
     * only lasts until construction finishes.
     */
    public int skPingPeriod = 300;
    public boolean inAppMessageActive = false;
    /**
     * Set only by loadSettings: an empty object when nothing is stored, the parsed object
     * otherwise.
     */
    public JSONObject eventSamplings;
    public boolean tvAttributionActive = false;
    public boolean skBroadbandAttributionActive = false;

    /**
     * Loading settings here makes the fields reflect what earlier runs persisted before any
     * network call returns.
     */
    public S3ConfigHandler(final DataRegistry settingStore, final Context context, final Request requestFactory) {
        this.settingStore = settingStore;
        this.requestFactory = requestFactory;
        loadSettings();
    }

    /**
     * Returns -1 when the key is absent, when the digest of its string value is not in
     * HashIndexTable, or when reading it throws; otherwise the table value, e.g. a value whose
     * digest maps to 300 returns 300. The local propertyMaxSize shadows the field and never
     * changes it.
     */
    public final int lookupCode(JSONObject obj, String key) {
        int propertyMaxSize = -1;
        if (obj.has(key)) {
            String hashKey = "";
            try {
                Object codeObject = obj.get(key);
                if(codeObject instanceof String) {
                    hashKey = (String) codeObject;
                }
                // The table holds digests, not the strings themselves, so the value is hashed
                // before lookup.
                String hashed = MiscUtils.md5Hex(hashKey);
                if(HashIndexTable.hashIndex.containsKey(hashed)) {
                    propertyMaxSize = HashIndexTable.hashIndex.get(hashed);
                }
            } catch (JSONException e) {
                // Falls through to return -1, so a failed read counts as "no value".
                AbxLog.e(e, true);
            }
        }
        return  propertyMaxSize;
    }

    /**
     * Reports through result exactly once in each path: failure for the GDPR or all-stop checks or
     * an exception while building or sending, and success or failure from the network callback
     * otherwise.
     */
    public void requestAppConfig(final Result2<String> result) {
        // A true result from the GDPR check stops the sync before any request is built; the passed
        // action does nothing.
        if(MiscUtils.handleGdprForget(settingStore, () -> {
            // no action
        })) {
            result.onResult(Result2.ResultCode.FAILURE, "SELVEDEX GDPR :: don't synchronize with server");
            return;
        }

        // Reads the all-stop state from the registry rather than the selvedexAllStop field.
        if(MiscUtils.isSdkAllStopped(settingStore)) {
            result.onResult(Result2.ResultCode.FAILURE, "SELVEDEX ALL STOP :: don't synchronize with server");
            return;
        }

        AbxLog.d("Trying to get application settings..", false);
        AbxLog.d("requestAppConfig API called!", true);

        try {
            RequestSender<Void> sender = new RequestSender<Void>(new RequestSender.Callback<Void>() {
                @Override
                public void onSuccess(String res, int responseCode, Void object) {
                    try {
                        // A null or empty body skips all parsing but still reloads settings,
                        // stamps the update date and reports SUCCESS.
                        if(!CommonUtils.isNullOrEmpty(res)) {
                            JSONObject obj = new JSONObject(res);

                            {
                                // Each block below is independent; a -1 from lookupCode leaves
                                // both the stored value and the field unchanged.
                                int ret = lookupCode(obj, "red");
                                if (ret != -1) {
                                    // Only 1 means paused; 0 or any other table value stores "not
                                    // paused".
                                    selvedexPause = (ret == 1);
                                    settingStore.put(new TypedParam(
                                            LONG_S3_CONFIG_SELVEDEX_PAUSE,
                                            (long) ret,
                                            5,
                                            S3ConfigHandler.class.getName(),
                                            true
                                    ));
                                    AbxLog.d("CONFIG::SELVEDEX PAUSE : " + selvedexPause, true);
                                }
                            }

                            {
                                // When all-stop is 1, pause is also persisted as 1 so loadSettings
                                // sees both; a 0 here leaves the stored pause value as it was.
                                int ret = lookupCode(obj, "blue");
                                if (ret != -1) {
                                    selvedexAllStop = (ret == 1);
                                    if(selvedexAllStop) {
                                        selvedexPause = true;
                                        settingStore.put(new TypedParam(
                                                LONG_S3_CONFIG_SELVEDEX_PAUSE,
                                                (long) ret,
                                                5,
                                                S3ConfigHandler.class.getName(),
                                                true
                                        ));
                                    }
                                    settingStore.put(new TypedParam(
                                            LONG_S3_CONFIG_SELVEDEX_ALL_STOP,
                                            (long) ret,
                                            5,
                                            S3ConfigHandler.class.getName(),
                                            true
                                    ));
                                    AbxLog.d("CONFIG::SELVEDEX ALL STOP : " + selvedexAllStop, true);
                                }
                            }

                            {
                                // Persisted but only logged: loadSettings reads this key and
                                // discards it.
                                int ret = lookupCode(obj, "pink");
                                if (ret != -1) {
                                    settingStore.put(new TypedParam(
                                            LONG_S3_CONFIG_APP_SCAN_PERIOD,
                                            (long) ret,
                                            5,
                                            S3ConfigHandler.class.getName(),
                                            true
                                    ));
                                    AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
                                }
                            }

                            {
                                // Same as the previous block: stored, then read and ignored by
                                // loadSettings.
                                int ret = lookupCode(obj, "yellow");
                                if (ret != -1) {
                                    settingStore.put(new TypedParam(
                                            LONG_S3_CONFIG_APP_SCAN_STOP,
                                            (long) ret,
                                            5,
                                            S3ConfigHandler.class.getName(),
                                            true
                                    ));
                                    AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
                                }
                            }

                            {
                                // Because the value comes through the table, the property limit
                                // can only be 0–10, a multiple of ten up to 90, or a multiple of a
                                // hundred up to 1000.
                                int ret = lookupCode(obj, "green");
                                if (ret != -1) {
                                    propertyMaxSize = ret;
                                    settingStore.put(new TypedParam(
                                            LONG_S3_CONFIG_PROPERTY_KEY_MAX,
                                            (long) ret,
                                            5,
                                            S3ConfigHandler.class.getName(),
                                            true
                                    ));
                                    AbxLog.d("CONFIG::PROPERTY MAX SIZE : " + propertyMaxSize, true);
                                }
                            }

                            {
                                // !!!Warning: this logic does not use the table
                                if (obj.has("white") && obj.get("white") instanceof JSONArray) {
                                    // Persisted as its JSON text; loadSettings parses it back into
                                    // blockedEventList.
                                    blockedEventList = (JSONArray) obj.get("white");

                                    settingStore.put(new TypedParam(
                                            STRING_S3_CONFIG_BLOCKED_EVTLIST,
                                            blockedEventList.toString(),
                                            5,
                                            S3ConfigHandler.class.getName(),
                                            true
                                    ));
                                    AbxLog.d("CONFIG::BANNED LIST : " + blockedEventList.toString(), true);
                                }
                            }

                            {
                                // !!!Warning: this logic does not use the table
                                if (obj.has("beige") && obj.get("beige") instanceof String) {
                                    // The field takes the raw value even when its length is wrong,
                                    // but the loadSettings call after parsing resets it to the
                                    // stored or default string.
                                    skIpPort = (String) obj.get("beige");
                                    if(skIpPort.length() != 17) {
                                        // A wrong-length value is logged and not persisted, so the
                                        // previous stored value survives.
                                        AbxLog.d("CONFIG::SK IP PORT : Wrong SK_IP_PORT!!", true);
                                    } else {
                                        settingStore.put(new TypedParam(
                                                STRING_S3_CONFIG_SK_IP_PORT,
                                                skIpPort,
                                                5,
                                                S3ConfigHandler.class.getName(),
                                                true
                                        ));
                                        AbxLog.d("CONFIG::SK IP PORT : " + skIpPort, true);
                                    }
                                }
                            }

                            {
                                int ret = lookupCode(obj, "brown");
                                if (ret != -1) {
                                    // Stored as an int, unlike the long flags, and loadSettings
                                    // reads it with getInt.
                                    skPingVersion = ret;
                                    settingStore.put(new TypedParam(
                                            INT_S3_CONFIG_SK_PING_VERSION,
                                            ret,
                                            5,
                                            S3ConfigHandler.class.getName(),
                                            true
                                    ));
                                    AbxLog.d("CONFIG::SK PING VER : " + skPingVersion, true);
                                }
                            }

                            {
                                // Example: a value mapping to 600 makes skPingPeriod 600000 and
                                // stores 600.
                                int ret = lookupCode(obj, "ivory");
                                if (ret != -1) {
                                    skPingPeriod = ret * 1000;
                                    // Stored in seconds, also as an int. loadSettings multiplies
                                    // by 1000 too, so 600 becomes 600000 ms in skPingPeriod.
                                    settingStore.put(new TypedParam(
                                            INT_S3_CONFIG_SK_PING_PERIOD_SECOND,
                                            ret,
                                            5,
                                            S3ConfigHandler.class.getName(),
                                            true
                                    ));
                                    AbxLog.d("CONFIG::SK PING PERIOD SEC : " + ret, true);
                                }
                            }

                            {
                                int ret = lookupCode(obj, "purple");
                                if (ret != -1) {
                                    // Only 1 turns in-app messages on.
                                    inAppMessageActive = (ret == 1);
                                    settingStore.put(new TypedParam(
                                            LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE,
                                            (long) ret,
                                            5,
                                            S3ConfigHandler.class.getName(),
                                            true
                                    ));
                                    AbxLog.d("CONFIG::InAppMessage Active : " + inAppMessageActive, true);
                                }
                            }

                            {
                                // !!!Warning: this logic does not use the table
                                if (obj.optJSONObject("eventSamplings") != null) {
                                    // optJSONObject returns null when the key is missing or not an
                                    // object, so getJSONObject here finds an object; the
                                    // eventSamplings field itself is set by the loadSettings call
                                    // below.
                                    JSONObject newEventSamplingConfig = obj.getJSONObject("eventSamplings");
                                    settingStore.put(new TypedParam(
                                            STRING_S3_CONFIG_EVENT_SAMPLING_DATA,
                                            newEventSamplingConfig.toString(),
                                            5,
                                            S3ConfigHandler.class.getName(),
                                            true
                                    ));
                                    AbxLog.d("CONFIG::EVENT SAMPLING FILTER : " + newEventSamplingConfig.toString(), true);
                                }
                            }

                            {
                                int ret = lookupCode(obj, "cyan");
                                if (ret != -1) {
                                    // Only 1 activates this attribution.
                                    tvAttributionActive = (ret == 1);
                                    settingStore.put(new TypedParam(
                                            LONG_S3_CONFIG_TV_ATTRIBUTION_WITHOUT_SUPPORT_LIBRARY_ACTIVE,
                                            (long) ret,
                                            5,
                                            S3ConfigHandler.class.getName(),
                                            true
                                    ));
                                    AbxLog.d("CONFIG::TVAttribution Active : " + tvAttributionActive, true);
                                }
                            }

                            {
                                int ret = lookupCode(obj, "coral");
                                if (ret != -1) {
                                    // Only 1 activates this attribution.
                                    skBroadbandAttributionActive = (ret == 1);
                                    settingStore.put(new TypedParam(
                                            LONG_S3_CONFIG_SK_BROADBAND_ATTRIBUTION_ACTIVE,
                                            (long) ret,
                                            5,
                                            S3ConfigHandler.class.getName(),
                                            true
                                    ));
                                    AbxLog.d("CONFIG::SkBroadbandAttribution Active : " + skBroadbandAttributionActive, true);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A parse error, or a JSONException in any block, skips the remaining
                        // blocks, while values persisted by earlier blocks stay; the reload and
                        // date stamp below still run.
                        AbxLog.d("CONFIG : The format received from server is not valid. Can't create new JSONObject.", true);
                        AbxLog.d(Arrays.toString(e.getStackTrace()), true);
                    }

                    // After load configs, re-init.
                    loadSettings();

                    {
                        // If it is a successful response, update the date.
                        final String now = MiscUtils.formatWithLocalZone("yyyyMMdd");
                        // Stamped with today's local date on every successful HTTP response, even
                        // when the body was empty or invalid JSON.
                        settingStore.put(new TypedParam(
                                STRING_REMOTE_CONFIG_UPDATE_DATE,
                                now,
                                5,
                                S3ConfigHandler.class.getName(),
                                true
                        ));
                    }

                    // The raw response body is included in the message.
                    result.onResult(Result2.ResultCode.SUCCESS, "App-Config : connectSuccess ! : " + res);
                }

                @Override
                public void onFailure(int errorCode, Void object) {
                    // No settings are changed on failure; the fields keep their current values.
                    result.onResult(Result2.ResultCode.FAILURE, "AppSyncConfig Failed : Can not get S3 config.json file....  responseCode : " + errorCode);
                }
            }, null);

            // With no stored app key, String.format inserts the text "null" into the URL.
            final String appkey = settingStore.getString(STRING_APPKEY, null);
            final String appApi = String.format(ApiUrls.APP_CONFIG_URL, appkey);

            // The callback runs only through this send; any exception thrown while building or
            // sending is caught below and reported as a failure.
            sender.send(requestFactory.get(appApi), false);
        } catch (Exception e) {
            AbxLog.e(e, false);
            result.onResult(Result2.ResultCode.FAILURE, "AppSyncConfig Failed : " + e.toString());
        }
    }

    /**
     * When application starts up, load settings of 'selvedex pause' and 'blocked events'.
     * If you succeed in receiving a response from the server after 'application startup',
     * load settings again.
     */
    public void loadSettings() {
        {
            // When the stored text fails to parse, blockedEventList keeps its previous value.
            final String listCache = settingStore.getString(STRING_S3_CONFIG_BLOCKED_EVTLIST, null);
            if(listCache != null) {
                try {
                    blockedEventList = new JSONArray(listCache);

                } catch (JSONException e) {
                    AbxLog.e(e, true);
                }
            } else {
                blockedEventList = null;
            }
        }

        // App scan settings are read but no longer applied.
        settingStore.getLong(LONG_S3_CONFIG_APP_SCAN_PERIOD, -1L);
        // Read only; neither value is assigned to any field.
        settingStore.getLong(LONG_S3_CONFIG_APP_SCAN_STOP, -1L);

        {
            // -1 marks "never stored"; a stored 0 gives a limit of 0, not the default.
            final Long propertyMaxKey = settingStore.getLong(LONG_S3_CONFIG_PROPERTY_KEY_MAX, -1L);
            if(propertyMaxKey == -1L) {
                propertyMaxSize = 100;
            } else {
                propertyMaxSize = propertyMaxKey.intValue();
            }
        }

        {
            // Only a stored 1 means paused; a missing value or any other number means not paused.
            final Long selvedexPauseCache = settingStore.getLong(LONG_S3_CONFIG_SELVEDEX_PAUSE, -1L);
            if(selvedexPauseCache == -1L) {
                selvedexPause = false;
            } else {
                selvedexPause = (selvedexPauseCache == 1L);
            }
        }

        {
            // Only a stored 1 means all-stop.
            final Long selvedexAllStopCache = settingStore.getLong(LONG_S3_CONFIG_SELVEDEX_ALL_STOP, -1L);
            if(selvedexAllStopCache == -1L) {
                selvedexAllStop = false;
            } else {
                selvedexAllStop = (selvedexAllStopCache == 1L);
            }
        }


        // Checked after both reads so all-stop overrides whatever pause value is stored.
        if(selvedexAllStop) {
            selvedexPause = true;
        }

        {
            // requestAppConfig stores only 17-character values, so a cached string has that
            // length.
            final String skIpPortCache = settingStore.getString(STRING_S3_CONFIG_SK_IP_PORT, null);
            if(skIpPortCache != null) {
                skIpPort = skIpPortCache;
            } else {
                skIpPort = "12700000000104200";
            }
        }

        {
            // An int compared with -1L is widened, so this is a plain -1 check.
            final int skPingVersion = settingStore.getInt(INT_S3_CONFIG_SK_PING_VERSION, -1);
            if(skPingVersion == -1L) {
                this.skPingVersion = 1;
            } else {
                this.skPingVersion = skPingVersion;
            }
        }

        {
            // The table caps the stored seconds at 1000, so the product stays within int range (at
            // most 1000000).
            final int syncSecond = settingStore.getInt(INT_S3_CONFIG_SK_PING_PERIOD_SECOND, -1);
            if(syncSecond == -1L) {
                skPingPeriod = 300 * 1000;
            } else {
                skPingPeriod = syncSecond * 1000;
            }
        }

        {
            final Long inAppMessageActiveSetting = settingStore.getLong(LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L);
            if(inAppMessageActiveSetting == -1L) {
                inAppMessageActive = false;
            } else {
                inAppMessageActive = (inAppMessageActiveSetting == 1L);
            }
        }

        {
            // If the stored text fails to parse, eventSamplings keeps its previous value; a
            // missing value gives an empty object.
            final String eventSamplingsData = settingStore.getString(STRING_S3_CONFIG_EVENT_SAMPLING_DATA, null);
            if(eventSamplingsData != null) {
                try {
                    eventSamplings = new JSONObject(eventSamplingsData);
                } catch (JSONException e) {
                    AbxLog.e(e, true);
                }
            } else {
                eventSamplings = new JSONObject();
            }


        }

        {
            // Only a stored 1 activates this attribution.
            final Long tvAttributionActiveCache = settingStore.getLong(LONG_S3_CONFIG_TV_ATTRIBUTION_WITHOUT_SUPPORT_LIBRARY_ACTIVE, -1L);
            if(tvAttributionActiveCache == -1L) {
                tvAttributionActive = false;
            } else {
                tvAttributionActive = (tvAttributionActiveCache == 1L);
            }
        }

        {
            // Only a stored 1 activates this attribution.
            final Long broadbandAttributionActiveCache = settingStore.getLong(LONG_S3_CONFIG_SK_BROADBAND_ATTRIBUTION_ACTIVE, -1L);
            if(broadbandAttributionActiveCache == -1L) {
                skBroadbandAttributionActive = false;
            } else {
                skBroadbandAttributionActive = (broadbandAttributionActiveCache == 1L);
            }
        }

        // Logs every resulting field; the ping period is divided back into seconds for display.
        AbxLog.d("Initialized default value - selvedex pause       : " + selvedexPause, true);
        AbxLog.d("Initialized default value - banned event list  : " + blockedEventList, true);
        AbxLog.d("Initialized default value - property max size  : " + propertyMaxSize, true);
        AbxLog.d("Initialized default value - selvedex all stop    : " + selvedexAllStop, true);
        AbxLog.d("Initialized default value - sk ip port         : " + skIpPort, true);
        AbxLog.d("Initialized default value - sk ping version    : " + skPingVersion, true);
        AbxLog.d("Initialized default value - sk ping period sec : " + skPingPeriod / 1000, true);
        AbxLog.d("Initialized default value - inAppMessage active : " + inAppMessageActive, true);
        AbxLog.d("Initialized default value - eventSamplings : " + eventSamplings.toString(), true);
        AbxLog.d("Initialized default value - TVAttribution(without support library) active : " + tvAttributionActive, true);
        AbxLog.d("Initialized default value - SkBroadband Attribution active : " + skBroadbandAttributionActive, true);
    }

    /**
     * Example: with ["custom:purchase","abx:login"], ("purchase","custom") and ("login","abx")
     * return true, while ("login","custom") returns false because the prefix must match the event
     * type. Event types other than "abx" or "custom" are never blocked.
     */
    public boolean isEventBlocked(final String eventName, final String eventType) {
        if(blockedEventList == null || blockedEventList.length() == 0) return false;

        for(int i = 0; i < blockedEventList.length(); i++) {
            try {
                // Splits on every colon, so "custom:a:b" gives three parts and is skipped by the
                // next check.
                final String[] keyType = blockedEventList.getString(i).split(":");

                if(keyType.length != 2) continue;
                // Entries with any other prefix are ignored.
                if(!keyType[0].equals("abx") && !keyType[0].equals("custom")) continue;

                // Names are compared exactly, with case.
                if(eventType.equals("custom") && (keyType[0].equals("custom"))) {
                    final String likeEvent = keyType[1];
                    if(likeEvent.equals(eventName)) {
                        AbxLog.d("S3ConfigHandler :: custom event is blocked ! : " + eventName, true);
                        return true;
                    }
                } else if (eventType.equals("abx")) {
                    if(keyType[0].equals("abx")) {
                        final String likeEvent = keyType[1];
                        if (likeEvent.equals(eventName)) {
                            AbxLog.d("S3ConfigHandler :: ABX event is blocked ! : " + eventName, true);
                            return true;
                        }
                    }
                }
            } catch (JSONException e) {
                // A bad entry is logged and skipped; the loop goes on to the next one.
                AbxLog.e("Blocked Event Exception: ", e, true);
            }
        }

        // No entry matched, or the list was null or empty.
        return false;
    }
}
