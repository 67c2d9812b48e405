/*
 * Holds the SDK's remotely controlled settings in one process-wide instance and persists them in
 * DataRegistry. loadDefaults rebuilds the fields from stored values, treating -1 as "nothing
 * stored" and falling back to built-in defaults, and pushes the pause and all-stop flags into
 * AppState. applyServerConfig parses a server JSON object whose color-named keys are mapped
 * through ConfigConstants.TYPE_CODES to integers; it updates the matching fields and stores the
 * raw values so the next loadDefaults restores them. isEventBlocked checks event names against the
 * resulting blocked-event list.
 */
package io.selvedex.sdk.config;

import io.selvedex.sdk.config.data.DataKey;
import io.selvedex.sdk.config.data.PreferenceEntry;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.DeeplinkUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class S3ConfigHandler {

    /**
     * The constructor is private, so the only instance is the one held by ConfigHolder.
     */
    private S3ConfigHandler() {
        // no op
    }

    /**
     * appScanPeriod and skPingPeriod hold milliseconds after loadDefaults or applyServerConfig,
     * while the registry keeps hours and seconds for them.
     */
    public int propertyKeyMax = 100;
    protected boolean selvedexAllStop;
    protected boolean selvedexPause;
    public long appScanPeriod;
    public boolean appScanStop;
    public JSONArray blockedEvents;
    public String skIpPort = "12700000000104200";
    public int skPingVersion = 1;
    public int skPingPeriod= 300;
    public boolean inAppMessageActive = false;

    public static final class ConfigHolder {
        /**
         * The holder class is initialised on the first getInstance call, and JVM class
         * initialisation guarantees the instance is created once even across threads.
         */
        private static final S3ConfigHandler instance = new S3ConfigHandler();
        public static S3ConfigHandler getInstance() {
            return instance;
        }
    }

    /**
     * 저장된 설정값을 로드하고, 저장된 값이 없으면 기본값을 사용
     */
    public final void loadDefaults(DataRegistry dt) {
        // A stored list that fails to parse is logged and leaves blockedEvents unchanged (null on
        // the first load). The built-in list is used only when no entry is stored.
        String events = dt.getString(DataKey.STRING_S3_CONFIG_BLOCKED_EVTLIST, null);
        if (events != null) {
            try {
                this.blockedEvents = new JSONArray(events);
            } catch (JSONException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        } else {
            blockedEvents = ConfigConstants.BLOCKED_EVENTS;
        }

        // The scan period is stored in hours. Nothing stored gives 100 hours, or 360,000,000 ms; a
        // stored 2 gives 7,200,000 ms.
        long storedVal1 = dt.getLong(DataKey.LONG_S3_CONFIG_APP_SCAN_PERIOD, -1);
        if (storedVal1 == -1) {
            appScanPeriod = 1000 * 60 * 60 * 100;
        } else {
            appScanPeriod = 1000 * 60 * 60 * (int) storedVal1;
        }

        long storedVal2 = dt.getLong(DataKey.LONG_S3_CONFIG_APP_SCAN_STOP, -1);
        if (storedVal2 == -1) {
            appScanStop = true;
        } else {
            appScanStop = storedVal2 == 1;
        }

        long storedVal3 = dt.getLong(DataKey.LONG_S3_CONFIG_PROPERTY_KEY_MAX, -1);
        if (storedVal3 == -1) {
            propertyKeyMax = 100;
        } else {
            propertyKeyMax = (int) storedVal3;
        }

        long storedVal4 = dt.getLong(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, -1);
        if (storedVal4 == -1) {
            selvedexPause = false;
        } else {
            selvedexPause = storedVal4 == 1;

        }
        // Pause is published before all-stop so that the all-stop block below can override it. The
        // value returned by getAndSet is ignored.
        AppState.StateHolder.getInstance().pauseFlag.getAndSet(selvedexPause);

        long storedVal5 = dt.getLong(DataKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, -1);
        if (storedVal5 == -1) {
            selvedexAllStop = false;
        } else {
            selvedexAllStop = storedVal5 == 1;
        }
        AppState.StateHolder.getInstance().allStopFlag.getAndSet(selvedexAllStop);

        // all stop 상태이면 pause 상태도 함께 설정
        if (selvedexAllStop) {
            // All-stop forces pause on. All-stop off never clears pause, which keeps the stored
            // pause value.
            AppState.StateHolder.getInstance().pauseFlag.getAndSet(selvedexAllStop);
        }

        // Falls back to the built-in string when no value is stored.
        String SKIpPort = dt.getString(DataKey.STRING_S3_CONFIG_SK_IP_PORT, null);
        if (SKIpPort != null) {
            skIpPort = SKIpPort;
        } else {
            skIpPort = "12700000000104200";
        }

        // These two keys are read with getInt because applyServerConfig stores them as Integer.
        // The period is stored in seconds, so a stored 60 gives 60,000 ms and nothing stored gives
        // 300,000 ms.
        long storedVal6 = dt.getInt(DataKey.INT_S3_CONFIG_SK_PING_VERSION, -1);
        if (storedVal6 == -1) {
            skPingVersion = 1;
        } else {
            skPingVersion = (int) storedVal6;
        }

        long storedVal7 = dt.getInt(DataKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, -1);
        if (storedVal7 == -1) {
            skPingPeriod = 300 * 1000;
        } else {
            skPingPeriod = (int) storedVal7 * 1000;
        }

        long storedVal8 = dt.getLong(DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1);
        if (storedVal8 == -1) {
            inAppMessageActive = false;
        } else {
            inAppMessageActive = storedVal8 == 1;
        }

        AbxLog.d("Initialized default value - selvedex pause       : " + selvedexPause, true);
        AbxLog.d("Initialized default value - banned event list  : " + blockedEvents, true);
        AbxLog.d("Initialized default value - property max size  : " + propertyKeyMax, true);
        AbxLog.d("Initialized default value - selvedex all stop    : " + selvedexAllStop, true);
        AbxLog.d("Initialized default value - sk ip port         : " + skIpPort, true);
        AbxLog.d("Initialized default value - sk ping version    : " + skPingVersion, true);
        AbxLog.d("Initialized default value - sk ping period sec : " + (skPingPeriod / 1000), true);
        AbxLog.d("Initialized default value - inAppMessage active : " + inAppMessageActive, true);
    }

    /**
     * 서버에서 받은 설정값을 적용하고 저장
     */
    public final void applyServerConfig(final String configString, final DataRegistry dt) {
        // Does nothing for null or empty input. Each key is optional and applied on its own; an
        // unmapped value (-1 from mappingConfigValue) leaves both the field and the stored entry
        // unchanged. Only loadDefaults writes the AppState flags, so a new pause or all-stop value
        // reaches them on the next load.
        JSONObject config;
        int value;
        try {
            if (CommonUtils.isNullOrEmpty(configString)) {
                return;
            }

            config = new JSONObject(configString);

            value = mappingConfigValue(config, "red");
            if (value != -1) {
                selvedexPause = value == 1;
                dt.put(new PreferenceEntry(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, Long.valueOf(value), 5, getClass().getName(), true));
                AbxLog.d("CONFIG::SELVEDEX PAUSE : " + selvedexPause, true);
            }

            value = mappingConfigValue(config, "blue");
            if (value != -1) {
                selvedexAllStop = value == 1;
                dt.put(new PreferenceEntry(DataKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, Long.valueOf(value), 5, getClass().getName(), true));
                AbxLog.d("CONFIG::SELVEDEX ALL STOP : " + selvedexAllStop, true);
            }

            value = mappingConfigValue(config, "pink");
            if (value != -1) {
                // "pink" is given in hours and stored raw, so a value of 24 gives 86,400,000 ms.
                appScanPeriod = 60 * 60 * 1000 * value; //ms
                dt.put(new PreferenceEntry(DataKey.LONG_S3_CONFIG_APP_SCAN_PERIOD, Long.valueOf(value), 5, getClass().getName(), true));
                AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
            }

            value = mappingConfigValue(config, "yellow");
            if (value != -1) {
                appScanStop = value == 1;
                dt.put(new PreferenceEntry(DataKey.LONG_S3_CONFIG_APP_SCAN_STOP, Long.valueOf(value), 5, getClass().getName(), true));
                AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
            }

            value = mappingConfigValue(config, "green");
            if (value != -1) {
                propertyKeyMax = value;
                dt.put(new PreferenceEntry(DataKey.LONG_S3_CONFIG_PROPERTY_KEY_MAX, Long.valueOf(value), 5, getClass().getName(), true));
                AbxLog.d("CONFIG::PROPERTY MAX SIZE : " + propertyKeyMax, true);
            }

            // "white" replaces the whole list and is stored as its JSON text, which loadDefaults
            // parses back. A value that is not an array is ignored.
            if (config.has("white") && config.get("white") instanceof JSONArray) {
                blockedEvents = (JSONArray) config.get("white");
                dt.put(new PreferenceEntry(DataKey.STRING_S3_CONFIG_BLOCKED_EVTLIST, blockedEvents.toString(), 5, getClass().getName(), true));
                AbxLog.d("CONFIG::BANNED LIST : " + blockedEvents.toString(), true);
            }
            if (config.has("beige") && config.get("beige") instanceof String) {
                skIpPort = (String) config.get("beige");
                // The SK ip-port value is persisted only when it is exactly 17 characters long.
                if (skIpPort.length() != 17) {
                    AbxLog.d("CONFIG::SK IP PORT : Wrong SK_IP_PORT!!", true);
                } else {
                    dt.put(new PreferenceEntry(DataKey.STRING_S3_CONFIG_SK_IP_PORT, skIpPort, 5, getClass().getName(), true));
                    AbxLog.d("CONFIG::SK IP PORT : " + skIpPort, true);
                }
            }

            value = mappingConfigValue(config, "brown");
            if (value != -1) {
                skPingVersion = value;
                dt.put(new PreferenceEntry(DataKey.INT_S3_CONFIG_SK_PING_VERSION, Integer.valueOf(value), 5, getClass().getName(), true));
                AbxLog.d("CONFIG::SK PING VER : " + skPingVersion, true);
            }

            value = mappingConfigValue(config, "ivory");
            if (value != -1) {
                // "ivory" arrives in seconds. The field holds milliseconds and the stored entry
                // keeps seconds, for example 30 becomes 30,000 ms.
                skPingPeriod = value * 1000;
                dt.put(new PreferenceEntry(DataKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, Integer.valueOf(value), 5, getClass().getName(), true));
                AbxLog.d("CONFIG::SK PING PERIOD SEC : " + value, true);
            }

            value = mappingConfigValue(config, "purple");
            if (value != -1) {
                inAppMessageActive = value == 1;
                dt.put(new PreferenceEntry(DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, Long.valueOf(value), 5, getClass().getName(), true));
                AbxLog.d("CONFIG::InAppMessage Active : " + inAppMessageActive, true);
            }

        } catch (final JSONException ex) {
            // Keys are read only after the whole string has parsed, so a malformed string changes
            // no field.
            AbxLog.d("CONFIG : The format received from server is not valid. Can't create new JSONObject.", true);
            AbxLog.d(Arrays.toString(ex.getStackTrace()),true);
        }
    }

    /**
     * 서버 설정값을 매핑 테이블의 정수값으로 변환한다. 매핑되지 않으면 -1
     */
    private static int mappingConfigValue(JSONObject config, String type) {
        // Only string values can be mapped; a value of any other type is replaced by an empty key
        // before normalisation and lookup. A key missing from the object or from TYPE_CODES gives
        // -1, which callers treat as "leave unchanged".
        if (config.has(type)) {
            try {
                Object o = config.get(type);
                String stringValueMappingKey = "";
                if (o instanceof String) {
                    stringValueMappingKey = (String) o;
                }
                stringValueMappingKey = (DeeplinkUtils.normalizeKey(stringValueMappingKey));
                if (ConfigConstants.TYPE_CODES.containsKey(stringValueMappingKey)) {
                    return ConfigConstants.TYPE_CODES.get(stringValueMappingKey);
                }

            } catch (final JSONException ex) {
                AbxLog.e(Arrays.toString(ex.getStackTrace()), true);
            }
        }
        return -1;
    }

    /**
     * Entries take the form "prefix:name", where prefix is "abx" or "custom". An entry matches
     * only when its prefix equals eventType and its name equals eventName exactly, so
     * "custom:purchase" blocks the custom event "purchase" but not the abx one. Entries that do
     * not split into exactly two parts, like "abx:a:b" or "purchase", are skipped.
     */
    public final boolean isEventBlocked(final String eventName, final String eventType) {
        if (blockedEvents == null || blockedEvents.length() == 0) {
            return false;
        }
        for (int i = 0; i < blockedEvents.length(); i++) {
            try {
                final String eachElement = blockedEvents.getString(i);
                final String[] splitedElement = eachElement.split(":");
                if (splitedElement.length != 2) {
                    continue;
                }
                if (!(splitedElement[0]).equals("abx") && !(splitedElement[0]).equals("custom")) {
                    continue;
                }
                if ((eventType == "custom") && (splitedElement[0]).equals("custom")) {
                    if (splitedElement[1].equals(eventName)) {
                        AbxLog.d("S3ConfigHandler :: custom event is blocked ! : " + eventName, true);
                        return true;
                    }
                } else {
                    if (eventType == "abx" && splitedElement[0].equals("abx")) {
                        if (splitedElement[1].equals(eventName)) {
                            AbxLog.d("S3ConfigHandler :: ABX event is blocked ! : " + eventName, true);
                            return true;
                        }
                    }
                }
            } catch (JSONException e) {
                // An element that cannot be read is logged and skipped, and the loop goes on to
                // the next entry.
                AbxLog.d("Blocked Event Exception " + e.getMessage(), true);
                AbxLog.d(Arrays.toString(e.getStackTrace()), true);
            }
        }
        return false;
    }
}
